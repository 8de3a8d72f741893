/*
 * Holds a Facebook user profile keyed by account ID and application, and maps it to and from
 * DynamoDB items. fromAttributeMap requires ID and APPLICATION and leaves any other absent
 * attribute null; writing goes through toAttributeMap inherited from BaseSocialNetworkUserProfile.
 * createOrUpdate, fetchById and fetchAllById take the application part of the key from the Token's
 * source application, while deleteItems takes it from each entity. fetchAllById, saveList and
 * deleteItems send work in batches of at most 24, and fetchThemAll scans the table in pages of 50.
 * The copy helpers rebuild an entity field by field, optionally with a new DNA ID.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.base.BaseSocialNetworkUserProfile;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DynamoEntity(
        tableName = "facebook.user.profile",
        rangeKeyName = "APPLICATION"
)
@SuppressWarnings("unused")
public class FacebookUserProfileEntity extends BaseSocialNetworkUserProfile {

    public static final String AMOUNT_OF_ALL_FB_ACCOUNTS_COUNTER_NAME = "created-fb-accounts";
    public static final String FB_ACCOUNTS_REDIS_SET = "fb-accounts-inside-redis";

    private static final Logger logger = LoggerFactory.getLogger(FacebookUserProfileEntity.class);

    public FacebookUserProfileEntity(
            String accountId,
            String name,
            String gender,
            String locale,
            String email,
            String pictureUrl,
            String dnaId,
            String birthdayDate,
            String relation,
            String application
    ) {
        super(
                accountId,
                name,
                gender,
                locale,
                email,
                pictureUrl,
                dnaId,
                birthdayDate,
                relation,
                application
        );
    }

    /**
     * Passes each getter's value into a new entity, so the copy shares the same String references;
     * a null argument throws NullPointerException at the first getter.
     */
    public static FacebookUserProfileEntity createCopy(FacebookUserProfileEntity facebookUserProfileEntity) {
        return new FacebookUserProfileEntity(
                facebookUserProfileEntity.getAccountId(),
                facebookUserProfileEntity.getName(),
                facebookUserProfileEntity.getGender(),
                facebookUserProfileEntity.getLocale(),
                facebookUserProfileEntity.getEmail(),
                facebookUserProfileEntity.getPictureUrl(),
                facebookUserProfileEntity.getDnaId(),
                facebookUserProfileEntity.getBirthdayDate(),
                facebookUserProfileEntity.getRelation(),
                facebookUserProfileEntity.getApplication()
        );
    }

    /**
     * Same copy, with dnaId replaced by newDnaId; account ID and application are kept, so the copy
     * has the same key as the source.
     */
    public static FacebookUserProfileEntity createCopyMappedToDifferentDnaAccount(
            FacebookUserProfileEntity facebookUserProfileEntity,
            String newDnaId
    ) {
        return new FacebookUserProfileEntity(
                facebookUserProfileEntity.getAccountId(),
                facebookUserProfileEntity.getName(),
                facebookUserProfileEntity.getGender(),
                facebookUserProfileEntity.getLocale(),
                facebookUserProfileEntity.getEmail(),
                facebookUserProfileEntity.getPictureUrl(),
                newDnaId,
                facebookUserProfileEntity.getBirthdayDate(),
                facebookUserProfileEntity.getRelation(),
                facebookUserProfileEntity.getApplication()
        );
    }

    /**
     * A missing ID or APPLICATION makes getS throw NullPointerException; every other attribute
     * becomes null when absent. ID fills the account ID field.
     */
    public static FacebookUserProfileEntity fromAttributeMap(Map<String,AttributeValue> map) {

        String fbAccountId = map.get("ID").getS();
        String application = map.get("APPLICATION").getS();
        String name = map.get("NAME") != null ? map.get("NAME").getS() : null;
        String gender = map.get("GENDER") != null ? map.get("GENDER").getS() : null;
        String locale = map.get("LOCALE") != null ? map.get("LOCALE").getS() : null;
        String email = map.get("EMAIL") != null ? map.get("EMAIL").getS() : null;
        String picture = map.get("PICTURE") != null ? map.get("PICTURE").getS() : null;
        String dnaId = map.get("DNA_ID") != null ? map.get("DNA_ID").getS() : null;
        String birthdayDate = map.get("BDATE") != null ? map.get("BDATE").getS() : null;
        String relation = map.get("RELATION") != null ? map.get("RELATION").getS() : null;
        return new FacebookUserProfileEntity(
                fbAccountId,
                name,
                gender,
                locale,
                email,
                picture,
                dnaId,
                birthdayDate,
                relation,
                application
        );
    }

    /**
     * The application is not a parameter but comes from token.getSourceApplication(), so the same
     * fbAccountId saved under two applications gives two separate keys. Returns the entity that
     * was built, not one read back from the table.
     */
    public static FacebookUserProfileEntity createOrUpdate(
            String fbAccountId,
            String name,
            String gender,
            String locale,
            String email,
            String pictureUrl,
            String dnaId,
            String birthdayDate,
            String relation,
            Token token
    ) {
        logger.debug("createOrUpdate accountId : " + fbAccountId );
        String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
        FacebookUserProfileEntity facebookUserProfileEntity = new FacebookUserProfileEntity(
                fbAccountId,
                name,
                gender,
                locale,
                email,
                pictureUrl,
                dnaId,
                birthdayDate,
                relation,
                token.getSourceApplication()
        );
        Map<String,AttributeValue> attributeValueMap = facebookUserProfileEntity.toAttributeMap();

        DynamoCommon.putItem(finalTableName,attributeValueMap,token);

        return facebookUserProfileEntity;
    }

    /**
     * The key uses the token's source application, so a profile stored under another application
     * is not found and null is returned.
     */
    public static FacebookUserProfileEntity fetchById(
            String fbAccountId,
            Token token
    ) {
        logger.debug("fetchById accountId : " + fbAccountId );
        String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);

        Map<String,AttributeValue> key = new HashMap<>();
        key.put("ID",new AttributeValue().withS(fbAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String,AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);
        if(attributeValueMap == null)
            return null;

        return fromAttributeMap(attributeValueMap);
    }

    /**
     * Looks up profiles for the token's application with DynamoCommon.batchGet calls of up to 24
     * keys each; for example, 30 IDs make one call with 24 keys and one with 6. Each call returns
     * a map keyed by table name, which is merged into result table by table, and only this class's
     * table is converted at the end.
     */
    public static List<FacebookUserProfileEntity> fetchAllById(
        List<String> allIdList,
        Token token
    ) {
        logger.debug("fetchAllById");
        String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);

        Map<String,List<Map<String,AttributeValue>>> keys = new HashMap<>();
        Map<String, AttributeValue> key;

        List<Map<String,AttributeValue>> keyList = new ArrayList<>();
        // The list is put into keys before it is filled; keys holds that same list object, so
        // every key added below is part of the request.
        keys.put(finalTableName,keyList);

        Map<String,List<Map<String,AttributeValue>>> result = new HashMap<>();

        int counter = 0;
        for(String eachId : allIdList) {
            key = new HashMap<>();
            key.put("ID",new AttributeValue().withS(eachId));
            key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

            keyList.add(key);
            counter++;
            // Sends once 24 keys are pending and resets counter, so the leftover check below sees
            // only the keys added since.
            if(counter >= 24) {
                counter = 0;
                Map<String,List<Map<String,AttributeValue>>> tempResult = DynamoCommon.batchGet(keys,token);
                for(String eachTable : tempResult.keySet()) {
                    List<Map<String,AttributeValue>> tempList = tempResult.get(eachTable);
                    if(tempList != null) {
                        // The per-table list is created on first sight so later batches append to
                        // it instead of replacing earlier results.
                        List<Map<String,AttributeValue>> finalList = result.get(eachTable);
                        if(finalList == null) {
                            finalList = new ArrayList<>();
                            result.put(eachTable,finalList);
                        }
                        finalList.addAll(tempList);
                    }
                }

                // keys and keyList are replaced together so the new list is again the one held by
                // the new request map.
                keys = new HashMap<>();
                keyList = new ArrayList<>();
                keys.put(finalTableName,keyList);
            }
        }
        // Sends the remaining keys; skipped when the number of IDs is a multiple of 24, including
        // zero, because counter is zero then.
        if(counter > 0) {
            Map<String,List<Map<String,AttributeValue>>> tempResult = DynamoCommon.batchGet(keys,token);
            for(String eachTable : tempResult.keySet()) {
                List<Map<String,AttributeValue>> tempList = tempResult.get(eachTable);
                if(tempList != null) {
                    List<Map<String,AttributeValue>> finalList = result.get(eachTable);
                    if(finalList == null) {
                        finalList = new ArrayList<>();
                        result.put(eachTable,finalList);
                    }
                    finalList.addAll(tempList);
                }
            }
        }

        List<FacebookUserProfileEntity> finalResult = new ArrayList<>();
        List<Map<String,AttributeValue>> resultForCurTable = result.get(finalTableName);

        // No entry for the table when nothing was requested or found
        if(resultForCurTable == null)
            return finalResult;

        for(Map<String,AttributeValue> eachItem : resultForCurTable) {
            finalResult.add(fromAttributeMap(eachItem));
        }

        return finalResult;
    }

    /**
     * Writes the toAttributeMap of each entity through DynamoCommon.batchWrite in groups of at
     * most 24, using the same table-to-list request map as fetchAllById; 24 entities make one call
     * and 25 make two. Unlike createOrUpdate, each entity keeps its own application, and an empty
     * list writes nothing.
     */
    public static void saveList(List<FacebookUserProfileEntity> entities, Token token) {

        logger.debug("saveList");
        String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);

        Map<String,List<Map<String,AttributeValue>>> map = new HashMap<>();
        List<Map<String,AttributeValue>> items = new ArrayList<>();

        // Registered before filling, so items added to the list below are the ones batchWrite
        // sees.
        map.put(finalTableName,items);

        int counter = 0;
        for(FacebookUserProfileEntity eachAccount : entities) {
            items.add(eachAccount.toAttributeMap());

            counter++;
            if(counter >= 24) {
                DynamoCommon.batchWrite(map,token);
                counter = 0;

                // A new map and list after each call, so the items already sent are not changed
                // afterwards.
                map = new HashMap<>();
                items = new ArrayList<>();
                map.put(finalTableName,items);
            }
        }

        // Sends the remainder; nothing is sent when the count was an exact multiple of 24.
        if(counter > 0)
            DynamoCommon.batchWrite(map,token);
    }

    /**
     * Deletes by each entity's account ID and its own application, not the token's, in batchDelete
     * calls of at most 24 keys; for example, 48 entities make two calls, and the final check sends
     * nothing.
     */
    public static void deleteItems(
            List<FacebookUserProfileEntity> itemList,
            Token token
    ) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        Map<String,AttributeValue> key;

        int counter = 0;
        for(FacebookUserProfileEntity eachItem : itemList) {
            key = new HashMap<>();
            key.put("ID",new AttributeValue().withS(eachItem.getAccountId()));
            key.put("APPLICATION", new AttributeValue().withS(eachItem.getApplication()));

            keys.add(key);
            counter++;

            if(counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                keys = new ArrayList<>();
            }
        }

        if(counter > 0)
            DynamoCommon.batchDelete(finalTableName, keys, token);
    }

    /**
     * Scans every profile in pages of up to 50 requested items, asking only for the ten listed
     * attributes, and follows the last evaluated key until scanTable returns an empty continuation
     * list. Items are converted as each page arrives, so a row without ID or APPLICATION throws
     * and the whole call fails.
     */
    @Deprecated
    public static List<FacebookUserProfileEntity> fetchThemAll(
            Token token
    ) {
        logger.debug("fetchThemAll");

        String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);

        List<Map<String,AttributeValue>> itemList;
        List<FacebookUserProfileEntity> facebookUserProfileEntityList = new ArrayList<>();
        int howMuch = 50;
        Map<String,AttributeValue> lastEvaluatedKey = null;
        Map<String,List<Map<String,AttributeValue>>> map;
        do {
            map = DynamoCommon.scanTable(finalTableName,
                    Lists.newArrayList(
                            "ID",
                            "NAME",
                            "GENDER",
                            "LOCALE",
                            "EMAIL",
                            "PICTURE",
                            "DNA_ID",
                            "BDATE",
                            "RELATION",
                            "APPLICATION"
                    ), howMuch, lastEvaluatedKey, token);
            itemList = map.get("SCAN_RESULT_KEY");
            // The continuation key is the first element of the list under this name; an empty list
            // ends the loop.
            if(!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            }
            else {
                lastEvaluatedKey = null;
            }

            for(Map<String,AttributeValue> eachItem : itemList) {
                facebookUserProfileEntityList.add(fromAttributeMap(eachItem));
            }
        }
        while(lastEvaluatedKey != null);

        return facebookUserProfileEntityList;
    }

}
