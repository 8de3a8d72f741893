/*
 * Tests OperationLockEntity against a real DynamoDB table created once before all tests. The first
 * test starts and finishes one lock and checks that its state and timestamp read back unchanged,
 * and that an operation never started reads as null. The second test writes 60 locks, finds them
 * through a full scan and deletes them all.
 */
package db.model;

import db.dynamo.manage.Dynamo;

import identity.Token;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OperationLockEntityTest {
    private static final Token token = new Token("account-1", "test-app");

    @BeforeClass
    public static void createTable() throws InterruptedException {
        // Returns once the table is active; an existing table is reused.
        Dynamo.createTable(OperationLockEntity.class);
    }

    @Test
    public void startAndFinishOperation() {
        OperationLockEntity started = OperationLockEntity.startOperation("dna-1", "import", token);
        OperationLockEntity fetched = OperationLockEntity.fetchById("dna-1", "import", token);
        assertEquals(OperationLockEntity.State.STARTED, fetched.getState());
        // Matching timestamps show that startOperation returns the same state it stored.
        assertEquals(started.getLastTimeStateWasChanged(), fetched.getLastTimeStateWasChanged());

        OperationLockEntity.finishOperation("dna-1", "import", token);
        assertEquals(OperationLockEntity.State.FINISHED, OperationLockEntity.fetchById("dna-1", "import", token).getState());
        // An operation that was never started has no item, so fetchById gives null rather than a
        // default lock.
        assertNull(OperationLockEntity.fetchById("dna-1", "never-started", token));
    }

    @Test
    public void fetchThemAllAndDeleteItems() {
        // 60 locks: two scan pages of 50, and deletes in batches of 24, 24 and 12
        List<OperationLockEntity> locks = new ArrayList<>();
        for(int i = 0; i < 60; i++) {
            locks.add(OperationLockEntity.startOperation("dna-many", "operation-" + i, token));
        }
        // 60 locks are more than one scan page holds, so this count also checks that fetchThemAll
        // follows later pages.
        List<OperationLockEntity> found = locksOfDnaMany();
        assertEquals(60, found.size());
        assertEquals(OperationLockEntity.State.STARTED, found.get(0).getState());

        OperationLockEntity.deleteItems(locks, token);
        // After the deletes, none of the 60 keys is found by the scan.
        assertEquals(0, locksOfDnaMany().size());
    }

    private static List<OperationLockEntity> locksOfDnaMany() {
        List<OperationLockEntity> found = new ArrayList<>();
        // fetchThemAll returns locks of every dnaId, such as dna-1 from the other test, so only
        // dna-many locks are counted.
        for(OperationLockEntity eachLock : OperationLockEntity.fetchThemAll(token)) {
            if(eachLock.getDnaId().equals("dna-many"))
                found.add(eachLock);
        }
        return found;
    }
}
