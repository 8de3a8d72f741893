package calculator;

import db.model.fb.FacebookInfluenceEntity;
import db.model.vk.VkontakteInfluenceEntity;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DnaScoreCalculatorTest {

    @Test
    public void combinesTheTwoHighestScores() {
        // the runner-up more than 10 points behind gets 30% off, within 10 points the same 25%
        assertEquals(76.8, score(new FacebookInfluenceEntity(80.0), new VkontakteInfluenceEntity(60.0)), 1e-9);
        assertEquals(82.5, score(new FacebookInfluenceEntity(80.0), new VkontakteInfluenceEntity(75.0)), 1e-9);
        // a third score is left out, whatever the order
        assertEquals(76.8, score(new VkontakteInfluenceEntity(60.0), new FacebookInfluenceEntity(50.0),
                new FacebookInfluenceEntity(80.0)), 1e-9);
    }

    @Test
    public void noInfluenceGivesZero() {
        // An empty list gives 0.0, not null.
        assertEquals(0.0, score(), 0.0);
        // Values that are not influence entities, here a String and a bare Double, count as no
        // influence.
        assertEquals(0.0, score("influence", 80.0), 0.0);
    }

    private static Double score(Object... influences) {
        return DnaScoreCalculator.calculateDnaScores(Arrays.asList(influences));
    }
}
