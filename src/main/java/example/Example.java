/*
 * Runs a sequence of calls against DynamoDB from start to finish. It creates both tables first,
 * because every later call needs them, then writes profile fb-1 and reads it back. Next it starts
 * and then finishes lock dna-1/import, printing its state after each step, and prints a combined
 * score. One token goes to every entity call, and its application, example-app, becomes the stored
 * profile's application.
 */
package example;

import calculator.DnaScoreCalculator;

import db.dynamo.manage.Dynamo;
import db.model.OperationLockEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteInfluenceEntity;

import identity.Token;

import java.util.Arrays;

/**
 * Saves and reads a Facebook profile and an operation lock, and combines two DNA influence scores.
 */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        // createTable returns only once the table is active, so the writes below can follow at
        // once.
        Dynamo.createTable(FacebookUserProfileEntity.class);
        Dynamo.createTable(OperationLockEntity.class);
        Token token = new Token("account-1", "example-app");

        FacebookUserProfileEntity.createOrUpdate("fb-1", "Ann Smith", "female", "en_US", "ann@example.com",
                "https://example.com/ann.png", "dna-1", "1990-04-01", "single", token);
        // fetchById returns null when nothing matches; here it follows a write with the same id
        // and token.
        FacebookUserProfileEntity profile = FacebookUserProfileEntity.fetchById("fb-1", token);
        System.out.println("profile: " + profile.getName() + ", " + profile.getEmail()
                + ", dna " + profile.getDnaId() + ", application " + profile.getApplication());

        OperationLockEntity.startOperation("dna-1", "import", token);
        OperationLockEntity lock = OperationLockEntity.fetchById("dna-1", "import", token);
        System.out.println("lock: " + lock.getState() + " at " + lock.getLastTimeStateWasChanged());
        OperationLockEntity.finishOperation("dna-1", "import", token);
        lock = OperationLockEntity.fetchById("dna-1", "import", token);
        System.out.println("lock: " + lock.getState() + " at " + lock.getLastTimeStateWasChanged());

        // The calculator's tests expect 76.8 for these two scores, because the runner-up is more
        // than 10 points behind.
        Double score = DnaScoreCalculator.calculateDnaScores(Arrays.asList(
                new FacebookInfluenceEntity(80.0), new VkontakteInfluenceEntity(60.0)));
        System.out.println("DNA score of Facebook 80 and Vkontakte 60: " + score);
    }
}
