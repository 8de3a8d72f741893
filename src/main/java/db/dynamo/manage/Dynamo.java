/*
 * Lazily builds one shared DynamoDB client and creates entity tables from their DynamoEntity
 * annotation. getClient builds the client on its first call and hands back the same instance
 * afterwards; createTable and DynamoCommon both send their requests through it. getFinalTableName
 * and createTable read the annotation directly, so an entity class without it makes them throw a
 * NullPointerException.
 */
package db.dynamo.manage;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.DefaultAwsRegionProviderChain;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.BillingMode;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.util.TableUtils;

import db.annotation.DynamoEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the one DynamoDB client. Region and credentials come from the SDK's default providers;
 * the environment variable DYNAMO_ENDPOINT, when set, sends the client to that endpoint instead of AWS.
 */
public class Dynamo {
    private static final Logger logger = LoggerFactory.getLogger(Dynamo.class);
    private static AmazonDynamoDB client;

    /**
     * synchronized lets concurrent first calls build only one client; every later call returns the
     * cached one.
     */
    static synchronized AmazonDynamoDB getClient() {
        if(client == null) {
            AmazonDynamoDBClientBuilder builder = AmazonDynamoDBClientBuilder.standard();
            String endpoint = System.getenv("DYNAMO_ENDPOINT");
            if(endpoint != null && !endpoint.isEmpty()) {
                logger.debug("DynamoDB endpoint : " + endpoint);
                // Even with a custom endpoint, the region still comes from the SDK's default
                // region chain, so a region has to be configured.
                builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        endpoint, new DefaultAwsRegionProviderChain().getRegion()));
            }
            client = builder.build();
        }
        return client;
    }

    public static String getFinalTableName(Class<?> entityClass) {
        return entityClass.getAnnotation(DynamoEntity.class).tableName();
    }

    /**
     * Creates the entity's table, keyed by the string hash key "ID" and the annotation's string range key,
     * unless it exists, and returns once it is active.
     */
    public static void createTable(Class<?> entityClass) throws InterruptedException {
        DynamoEntity dynamoEntity = entityClass.getAnnotation(DynamoEntity.class);
        logger.debug("createTable : " + dynamoEntity.tableName());
        CreateTableRequest request = new CreateTableRequest()
                .withTableName(dynamoEntity.tableName())
                .withKeySchema(
                        new KeySchemaElement("ID", KeyType.HASH),
                        new KeySchemaElement(dynamoEntity.rangeKeyName(), KeyType.RANGE))
                .withAttributeDefinitions(
                        new AttributeDefinition("ID", ScalarAttributeType.S),
                        new AttributeDefinition(dynamoEntity.rangeKeyName(), ScalarAttributeType.S))
                .withBillingMode(BillingMode.PAY_PER_REQUEST);
        // Returns without error when a table of that name already exists.
        TableUtils.createTableIfNotExists(getClient(), request);
        // Polls every 500 ms for at most 10 * 60 * 1000 = 600000 ms, ten minutes, because a newly
        // created table cannot take reads or writes until it is active.
        TableUtils.waitUntilActive(getClient(), dynamoEntity.tableName(), 10 * 60 * 1000, 500);
    }
}
