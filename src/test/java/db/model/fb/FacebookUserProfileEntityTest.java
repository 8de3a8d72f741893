/*
 * Tests FacebookUserProfileEntity's persistence against a real DynamoDB table created once before
 * all tests. Profiles are written with createOrUpdate or saveList and read back through fetchById,
 * fetchAllById and fetchThemAll. The fields helper turns a profile into its ten values, so one
 * assertEquals compares a whole profile. The token's application, test-app, is stored as each
 * profile's application and is part of every lookup.
 */
package db.model.fb;

import db.dynamo.manage.Dynamo;

import identity.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FacebookUserProfileEntityTest {
    private static final Token token = new Token("account-1", "test-app");

    @BeforeClass
    public static void createTable() throws InterruptedException {
        Dynamo.createTable(FacebookUserProfileEntity.class);
    }

    @Test
    public void createOrUpdateAndFetchById() {
        FacebookUserProfileEntity.createOrUpdate("fb-1", "Ann", "female", "en_US", "ann@example.com",
                "ann.png", "dna-1", "1990-04-01", "single", token);
        assertEquals(Arrays.asList("fb-1", "Ann", "female", "en_US", "ann@example.com", "ann.png", "dna-1",
                "1990-04-01", "single", "test-app"), fields(FacebookUserProfileEntity.fetchById("fb-1", token)));
        // The same account id under another application finds nothing, so the application is part
        // of the item key.
        assertNull(FacebookUserProfileEntity.fetchById("fb-1", new Token("account-1", "other-app")));

        // Writing again with nulls replaces the whole item: the nulled fields read back as null
        // instead of keeping their earlier values.
        FacebookUserProfileEntity.createOrUpdate("fb-1", "Ann", null, null, null, null, "dna-1", null, null, token);
        assertEquals(Arrays.asList("fb-1", "Ann", null, null, null, null, "dna-1", null, null, "test-app"),
                fields(FacebookUserProfileEntity.fetchById("fb-1", token)));
    }

    @Test
    public void saveListFetchAllByIdAndDeleteItems() {
        List<FacebookUserProfileEntity> profiles = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for(int i = 0; i < 30; i++) {
            ids.add("fb-many-" + i);
            // These profiles are built directly and stored by saveList; their application matches
            // the token's.
            profiles.add(new FacebookUserProfileEntity("fb-many-" + i, "Name " + i, null, null, null, null,
                    "dna-" + i, null, null, "test-app"));
        }
        FacebookUserProfileEntity.saveList(profiles, token);
        // All 30 ids are fetched in one call, and every one must come back.
        assertEquals(30, FacebookUserProfileEntity.fetchAllById(ids, token).size());

        FacebookUserProfileEntity.deleteItems(profiles, token);
        // After deleteItems none of the 30 ids is found, and fetchAllById gives an empty list
        // rather than null.
        assertEquals(0, FacebookUserProfileEntity.fetchAllById(ids, token).size());
    }

    @Test
    public void fetchThemAllKeepsTheDnaId() {
        FacebookUserProfileEntity.createOrUpdate("fb-scan", "Bob", null, null, null, null, "dna-scan", null, null, token);
        String dnaId = null;
        // fetchThemAll scans every profile in the table, so the loop picks out fb-scan by its
        // account id.
        for(FacebookUserProfileEntity eachProfile : FacebookUserProfileEntity.fetchThemAll(token)) {
            if(eachProfile.getAccountId().equals("fb-scan"))
                dnaId = eachProfile.getDnaId();
        }
        // A null here means the scan either did not return fb-scan or left its dnaId unset.
        assertEquals("dna-scan", dnaId);
    }

    @Test
    public void copyMappedToDifferentDnaAccountReplacesTheDnaId() {
        FacebookUserProfileEntity original = FacebookUserProfileEntity.createOrUpdate("fb-copy", "Cid", "male",
                "de_DE", "cid@example.com", "cid.png", "dna-old", "1985-01-02", "married", token);
        FacebookUserProfileEntity.saveList(Collections.singletonList(
                FacebookUserProfileEntity.createCopyMappedToDifferentDnaAccount(original, "dna-new")), token);
        assertEquals(Arrays.asList("fb-copy", "Cid", "male", "de_DE", "cid@example.com", "cid.png", "dna-new",
                "1985-01-02", "married", "test-app"), fields(FacebookUserProfileEntity.fetchById("fb-copy", token)));
    }

    /**
     * Values follow the constructor's parameter order, with application last.
     */
    private static List<String> fields(FacebookUserProfileEntity profile) {
        return Arrays.asList(profile.getAccountId(), profile.getName(), profile.getGender(), profile.getLocale(),
                profile.getEmail(), profile.getPictureUrl(), profile.getDnaId(), profile.getBirthdayDate(),
                profile.getRelation(), profile.getApplication());
    }
}
