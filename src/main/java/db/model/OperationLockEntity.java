/*
 * Records, for each ID and operation ID pair, whether an operation is STARTED or FINISHED and when
 * that state was last set, as one DynamoDB item. toAttributeMap and fromAttributeMap convert
 * between the object and the attribute map, storing the state by enum name and the time as Joda
 * text, and leaving out a null state or time. startOperation and finishOperation each build a new
 * entity stamped with the current local time and write it under the same two-part key, so callers
 * go start, then finish. fetchById reads one item back, fetchThemAll pages through the whole
 * table, and deleteItems removes keys in groups of at most 24.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DynamoEntity(
        tableName = "operation.lock",
        rangeKeyName = "OPERATION_ID"
)
@SuppressWarnings("unused")
public class OperationLockEntity {
    private static final Logger logger = LoggerFactory.getLogger(OperationLockEntity.class);

    /**
     * Name of the range key; the hash key is the literal "ID", which every key map below spells
     * out by hand.
     */
    public static final String RANGE_KEY_ATTR_NAME = "OPERATION_ID";

    public static final String STATE_ATTR_NAME = "STATE";
    public static final String LAST_TIME_STATE_WAS_CHANGED_ATTR_NAME = "CHANGED_AT";

    private String dnaId;
    private String operationId;

    private State state;
    /**
     * Joda LocalDateTime carries no time zone, and LocalDateTime.now() below reads the JVM's
     * default zone.
     */
    private LocalDateTime lastTimeStateWasChanged;

    public OperationLockEntity(
            final String dnaId,
            final String operationId,
            final State state,
            final LocalDateTime lastTimeStateWasChanged
    ) {
        this.dnaId = dnaId;
        this.operationId = operationId;
        this.state = state;
        this.lastTimeStateWasChanged = lastTimeStateWasChanged;
    }

    /**
     * ID and OPERATION_ID are put every time, while state and time are put only when set, so a
     * missing attribute reads back as null in fromAttributeMap.
     */
    public Map<String,AttributeValue> toAttributeMap() {
        Map<String,AttributeValue> map = new HashMap<>();
        map.put("ID",new AttributeValue().withS(this.dnaId));
        map.put(RANGE_KEY_ATTR_NAME,new AttributeValue().withS(this.operationId));
        if(this.state != null)
            map.put(STATE_ATTR_NAME,new AttributeValue().withS(this.state.name()));
        if(this.lastTimeStateWasChanged != null)
            map.put(LAST_TIME_STATE_WAS_CHANGED_ATTR_NAME,new AttributeValue().withS(this.lastTimeStateWasChanged.toString()));

        return map;
    }

    /**
     * ID and OPERATION_ID must be present: a missing one makes get return null and getS throw
     * NullPointerException. A STATE value that matches no enum name makes valueOf throw
     * IllegalArgumentException.
     */
    public static OperationLockEntity fromAttributeMap(Map<String,AttributeValue> map) {

        String dnaId = map.get("ID").getS();
        String operationId = map.get(RANGE_KEY_ATTR_NAME).getS();
        State state = map.get(STATE_ATTR_NAME) != null ? State.valueOf(map.get(STATE_ATTR_NAME).getS()) : null;
        LocalDateTime lastTimeStateWasChanged = map.get(LAST_TIME_STATE_WAS_CHANGED_ATTR_NAME) != null ? LocalDateTime.parse(map.get(LAST_TIME_STATE_WAS_CHANGED_ATTR_NAME).getS()) : null;
        return new OperationLockEntity(
                dnaId,
                operationId,
                state,
                lastTimeStateWasChanged
        );
    }

    public enum State {
        STARTED,
        FINISHED
    }

    public String getDnaId() {
        return dnaId;
    }

    public String getOperationId() {
        return operationId;
    }

    public State getState() {
        return state;
    }

    public LocalDateTime getLastTimeStateWasChanged() {
        return lastTimeStateWasChanged;
    }

    /**
     * Builds the full two-part key and returns null when DynamoCommon.fetchItem returns null;
     * otherwise converts the item.
     */
    public static OperationLockEntity fetchById(
            String dnaId,
            String operationId,
            Token token
    ) {
        logger.debug("fetchById()" );
        String finalTableName = Dynamo.getFinalTableName(OperationLockEntity.class);

        Map<String,AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaId));
        key.put(RANGE_KEY_ATTR_NAME,new AttributeValue().withS(operationId));

        Map<String, AttributeValue> item = DynamoCommon.fetchItem(finalTableName, key, token);
        if(item == null)
            return null;

        return OperationLockEntity.fromAttributeMap(item);
    }

    /**
     * Writes a STARTED entity stamped with now and returns the in-memory object, not a re-read of
     * the table. The token is read for logging first, so a null token throws before anything is
     * written.
     */
    public static OperationLockEntity startOperation(
            String dnaId,
            String operationId,
            Token token
    ) {
        logger.debug("startOperation : " + token.getAccountId() );
        OperationLockEntity operationLockEntity = new OperationLockEntity(
                dnaId,
                operationId,
                State.STARTED,
                LocalDateTime.now()
        );

        String finalTableName = Dynamo.getFinalTableName(OperationLockEntity.class);

        Map<String,AttributeValue> entity = operationLockEntity.toAttributeMap();

        DynamoCommon.putItem(finalTableName,entity,token);

        return operationLockEntity;
    }

    /**
     * Same steps as startOperation but with FINISHED: the whole item is written again under the
     * key startOperation uses, with a fresh time.
     */
    public static OperationLockEntity finishOperation(
            String dnaId,
            String operationId,
            Token token
    ) {
        logger.debug("finishOperation : " + token.getAccountId() );
        OperationLockEntity operationLockEntity = new OperationLockEntity(
                dnaId,
                operationId,
                State.FINISHED,
                LocalDateTime.now()
        );

        String finalTableName = Dynamo.getFinalTableName(OperationLockEntity.class);
        Map<String,AttributeValue> entity = operationLockEntity.toAttributeMap();
        DynamoCommon.putItem(finalTableName,entity,token);

        return operationLockEntity;
    }

    /**
     * Scans in pages of up to 50 requested items, passing the previous page's last evaluated key
     * back as the start, until scanTable reports no continuation key. Each item goes through
     * fromAttributeMap, so one malformed row throws and the whole call fails.
     */
    @Deprecated
    public static List<OperationLockEntity> fetchThemAll(
            Token token
    ) {
        logger.debug("fetchThemAll");
        String finalTableName = Dynamo.getFinalTableName(OperationLockEntity.class);
        List<Map<String,AttributeValue>> itemList;
        List<OperationLockEntity> operationLockEntityList = new ArrayList<>();
        int howMuch = 50;
        Map<String,AttributeValue> lastEvaluatedKey = null;
        Map<String,List<Map<String,AttributeValue>>> map;
        do {
            map = DynamoCommon.scanTable(finalTableName,
                    Lists.newArrayList(
                            "ID",
                            RANGE_KEY_ATTR_NAME,
                            STATE_ATTR_NAME,
                            LAST_TIME_STATE_WAS_CHANGED_ATTR_NAME
                    ), howMuch, lastEvaluatedKey, token);
            itemList = map.get("SCAN_RESULT_KEY");
            // scanTable returns the continuation key as the first element of a list under this
            // name; an empty list ends the loop.
            if(!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            } else {
                lastEvaluatedKey = null;
            }

            for(Map<String,AttributeValue> eachItem : itemList) {
                operationLockEntityList.add(OperationLockEntity.fromAttributeMap(eachItem));
            }
        } while(lastEvaluatedKey != null);

        return operationLockEntityList;
    }

    /**
     * Sends keys in chunks: once 24 are collected they go to batchDelete and a new list starts, so
     * 50 items go out as 24, 24 and 2. An empty list sends nothing.
     */
    public static void deleteItems(
            List<OperationLockEntity> itemList,
            Token token
    ) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(OperationLockEntity.class);

        List<Map<String,AttributeValue>> keys = new ArrayList<>();
        Map<String,AttributeValue> key;

        int counter = 0;
        for(OperationLockEntity eachItem : itemList) {
            key = new HashMap<>();
            key.put("ID",new AttributeValue().withS(eachItem.getDnaId()));
            key.put(OperationLockEntity.RANGE_KEY_ATTR_NAME,new AttributeValue().withS(eachItem.getOperationId()));

            keys.add(key);
            counter++;

            if(counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                // A new list is created instead of clearing, so the list already passed to
                // batchDelete is not changed afterwards.
                keys = new ArrayList<>();
            }
        }

        // Sends the remainder; skipped when the count is an exact multiple of 24, because counter
        // was just reset to zero.
        if(counter > 0)
            DynamoCommon.batchDelete(finalTableName, keys, token);
    }

}
