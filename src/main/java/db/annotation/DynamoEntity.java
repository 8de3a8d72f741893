package db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the DynamoDB table of an entity; its items are keyed by "ID" plus rangeKeyName.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DynamoEntity {
    /**
     * Used as the table name exactly as given; getFinalTableName returns it unchanged.
     */
    String tableName();

    /**
     * A string attribute, which createTable declares as the range key.
     */
    String rangeKeyName();
}
