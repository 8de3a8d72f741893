/*
 * Holds the ten string fields of a social network profile and turns them into a DynamoDB item. The
 * constructor sets every field and there are no setters, so a profile does not change after it is
 * built. toAttributeMap writes each field under an upper-case attribute name, and some names
 * differ from the field: pictureUrl becomes PICTURE and birthdayDate becomes BDATE.
 */
package db.model.base;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

/**
 * A user profile of a social network, stored under its account id ("ID") and application ("APPLICATION").
 */
public abstract class BaseSocialNetworkUserProfile {
    /**
     * Written as ID, the item's hash key.
     */
    private String accountId;
    private String name;
    private String gender;
    private String locale;
    private String email;
    /**
     * Stored as PICTURE, so readers of the raw item must use that name.
     */
    private String pictureUrl;
    private String dnaId;
    /**
     * Stored as BDATE exactly as given; no date format is checked.
     */
    private String birthdayDate;
    private String relation;
    /**
     * Written as APPLICATION, the second part of the item's key.
     */
    private String application;

    /**
     * Stores every argument as given, including nulls; no field is validated here.
     */
    public BaseSocialNetworkUserProfile(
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
        this.accountId = accountId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.dnaId = dnaId;
        this.birthdayDate = birthdayDate;
        this.relation = relation;
        this.application = application;
    }

    public Map<String,AttributeValue> toAttributeMap() {
        Map<String,AttributeValue> map = new HashMap<>();
        // The two key attributes have no null check; both must be set for DynamoDB to accept the
        // item.
        map.put("ID",new AttributeValue().withS(this.accountId));
        map.put("APPLICATION",new AttributeValue().withS(this.application));
        // Null fields are left out of the item: DynamoDB refuses null string values
        if(this.name != null)
            map.put("NAME",new AttributeValue().withS(this.name));
        if(this.gender != null)
            map.put("GENDER",new AttributeValue().withS(this.gender));
        if(this.locale != null)
            map.put("LOCALE",new AttributeValue().withS(this.locale));
        if(this.email != null)
            map.put("EMAIL",new AttributeValue().withS(this.email));
        if(this.pictureUrl != null)
            map.put("PICTURE",new AttributeValue().withS(this.pictureUrl));
        if(this.dnaId != null)
            map.put("DNA_ID",new AttributeValue().withS(this.dnaId));
        if(this.birthdayDate != null)
            map.put("BDATE",new AttributeValue().withS(this.birthdayDate));
        if(this.relation != null)
            map.put("RELATION",new AttributeValue().withS(this.relation));

        // Example: a profile with only accountId, application and name set gives three entries:
        // ID, APPLICATION and NAME.
        return map;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getDnaId() {
        return dnaId;
    }

    public String getBirthdayDate() {
        return birthdayDate;
    }

    public String getRelation() {
        return relation;
    }

    public String getApplication() {
        return application;
    }
}
