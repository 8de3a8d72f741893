/*
 * Wraps the shared DynamoDB client in static calls: single get and put, one page of a scan, and
 * batch get, put and delete. Items and keys travel as raw attribute maps, and each request goes
 * through Dynamo.getClient. The batch calls resend DynamoDB's unprocessed keys or items until none
 * remain, so they return only once every request has been handled. scanTable returns one page at a
 * time, and the caller passes the page's last evaluated key back in to continue.
 */
package db.dynamo.manage;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamoCommon {
    private static final Logger logger = LoggerFactory.getLogger(DynamoCommon.class);

    /**
     * Keys of the map returned by scanTable: SCAN_RESULT_KEY holds the page's items,
     * SCAN_LAST_EVALUATED_KEY a list with zero or one key.
     */
    public static final String SCAN_RESULT_KEY = "SCAN_RESULT_KEY";
    public static final String SCAN_LAST_EVALUATED_KEY = "SCAN_LAST_EVALUATED_KEY";

    /**
     * Returns the item under the key, or null when there is none.
     */
    public static Map<String,AttributeValue> fetchItem(
            String tableName,
            Map<String,AttributeValue> key,
            Token token
    ) {
        logger.debug("fetchItem : " + tableName);
        // The key map must name the full primary key, so for these tables both ID and the range
        // key; getItem() on the result is null when nothing matches.
        return Dynamo.getClient().getItem(new GetItemRequest(tableName, key)).getItem();
    }

    public static void putItem(
            String tableName,
            Map<String,AttributeValue> item,
            Token token
    ) {
        logger.debug("putItem : " + tableName);
        // PutItem replaces any stored item with the same key as a whole, so attributes missing
        // from item are dropped from the stored copy.
        Dynamo.getClient().putItem(tableName, item);
    }

    /**
     * Scans one page of at most limit items after lastEvaluatedKey (null for the first page), with only
     * the named attributes. SCAN_LAST_EVALUATED_KEY holds the key to go on from, and is empty on the last page.
     */
    public static Map<String,List<Map<String,AttributeValue>>> scanTable(
            String tableName,
            List<String> attributeNames,
            int limit,
            Map<String,AttributeValue> lastEvaluatedKey,
            Token token
    ) {
        logger.debug("scanTable : " + tableName);
        // Names go through placeholders, as some of them (NAME, STATE) are reserved words
        Map<String,String> placeholders = new HashMap<>();
        // Example: names [ID, NAME] give #ID -> ID and #NAME -> NAME and a projection such as
        // "#ID,#NAME", in HashMap order; a repeated name collapses into one placeholder.
        for(String eachName : attributeNames) {
            placeholders.put("#" + eachName, eachName);
        }
        // The limit caps how many items DynamoDB reads per call, so a page can hold fewer than
        // limit items and still return a last evaluated key; a null start key begins at the start
        // of the table.
        ScanResult scanResult = Dynamo.getClient().scan(new ScanRequest(tableName)
                .withProjectionExpression(String.join(",", placeholders.keySet()))
                .withExpressionAttributeNames(placeholders)
                .withLimit(limit)
                .withExclusiveStartKey(lastEvaluatedKey));

        Map<String,List<Map<String,AttributeValue>>> map = new HashMap<>();
        map.put(SCAN_RESULT_KEY, scanResult.getItems());
        // The key is wrapped in a list so it fits the map's single value type; an empty list marks
        // the last page.
        map.put(SCAN_LAST_EVALUATED_KEY, scanResult.getLastEvaluatedKey() != null
                ? Collections.singletonList(scanResult.getLastEvaluatedKey())
                : Collections.emptyList());
        return map;
    }

    /**
     * Fetches the keys of every table, asking again for unprocessed keys; returns the items per table name.
     */
    public static Map<String,List<Map<String,AttributeValue>>> batchGet(
            Map<String,List<Map<String,AttributeValue>>> keysByTable,
            Token token
    ) {
        logger.debug("batchGet");
        // Each table's key list goes into one request as it is, and all tables are read together.
        Map<String,KeysAndAttributes> requestItems = new HashMap<>();
        for(String eachTable : keysByTable.keySet()) {
            requestItems.put(eachTable, new KeysAndAttributes().withKeys(keysByTable.get(eachTable)));
        }

        Map<String,List<Map<String,AttributeValue>>> result = new HashMap<>();
        // Each round adds the returned items and then retries only the unprocessed keys; the loop
        // stops once that map is null or empty.
        while(requestItems != null && !requestItems.isEmpty()) {
            BatchGetItemResult batchResult = Dynamo.getClient().batchGetItem(requestItems);
            for(Map.Entry<String,List<Map<String,AttributeValue>>> eachTable : batchResult.getResponses().entrySet()) {
                // Items of a table are appended across rounds into one list, so their order need
                // not follow the order of the keys.
                result.computeIfAbsent(eachTable.getKey(), k -> new ArrayList<>()).addAll(eachTable.getValue());
            }
            requestItems = batchResult.getUnprocessedKeys();
        }
        return result;
    }

    /**
     * Each item becomes a put request, replacing any stored item with the same key; writeAll sends
     * the map as given, so DynamoDB's limit of 25 requests per BatchWriteItem call applies to the
     * whole map.
     */
    public static void batchWrite(
            Map<String,List<Map<String,AttributeValue>>> itemsByTable,
            Token token
    ) {
        logger.debug("batchWrite");
        Map<String,List<WriteRequest>> requestItems = new HashMap<>();
        for(String eachTable : itemsByTable.keySet()) {
            List<WriteRequest> requests = new ArrayList<>();
            for(Map<String,AttributeValue> eachItem : itemsByTable.get(eachTable)) {
                requests.add(new WriteRequest(new PutRequest(eachItem)));
            }
            requestItems.put(eachTable, requests);
        }
        writeAll(requestItems);
    }

    /**
     * Builds a delete request for each full primary key in one table; deleting a key with no item
     * is not an error in DynamoDB.
     */
    public static void batchDelete(
            String tableName,
            List<Map<String,AttributeValue>> keys,
            Token token
    ) {
        logger.debug("batchDelete : " + tableName);
        List<WriteRequest> requests = new ArrayList<>();
        for(Map<String,AttributeValue> eachKey : keys) {
            requests.add(new WriteRequest(new DeleteRequest(eachKey)));
        }
        Map<String,List<WriteRequest>> requestItems = new HashMap<>();
        requestItems.put(tableName, requests);
        writeAll(requestItems);
    }

    // Sends the writes again until DynamoDB leaves none unprocessed
    private static void writeAll(Map<String,List<WriteRequest>> requestItems) {
        // Unprocessed items come back grouped under their table names, so they can be sent again
        // without being rebuilt.
        while(requestItems != null && !requestItems.isEmpty()) {
            requestItems = Dynamo.getClient().batchWriteItem(requestItems).getUnprocessedItems();
        }
    }
}
