/*
 * Folds the influence scores of a user's Facebook and Vkontakte entities into one score by sorting
 * them in descending order and discounting them. The top score loses 25%, and the second loses 25%
 * or 30% depending on how close it is to the top. The second score is then blended into whatever
 * part of the 100-point range the first leaves.
 */
package calculator;

import constants.SocialNetworks;

import db.model.fb.FacebookInfluenceEntity;
import db.model.vk.VkontakteInfluenceEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnaScoreCalculator {
    private static final Logger logger = LoggerFactory.getLogger(DnaScoreCalculator.class);
    private static final int RANGE = 100;
    private static final Map<String, Integer> networkOrder = new HashMap<>();
    static
    {
        networkOrder.put(SocialNetworks.Vkontakte.name(), 0);
        networkOrder.put(SocialNetworks.Facebook.name(), 1);
    }
    /**
     * Returns 0.0 for an empty list, or for a list in which neither entity type appears; objects
     * of any other type are skipped.
     */
    public static Double calculateDnaScores(List<Object> influenceList) {
        if (influenceList.isEmpty()){
            return 0.0;
        }

        List<Double> scoreList = new ArrayList<>();

        for(Object eachInflu: influenceList){
            if (eachInflu instanceof FacebookInfluenceEntity){
                scoreList.add(((FacebookInfluenceEntity)eachInflu).getDnaInfluence());
                continue;
            }
            if (eachInflu instanceof VkontakteInfluenceEntity){
                scoreList.add(((VkontakteInfluenceEntity)eachInflu).getDnaInfluence());
            }
        }
        if (scoreList.isEmpty()){
            return 0.0;
        }
        double penalty = 0.25;
        double incrementedPenalty = 0.3;

        // Only two slots are kept, so scores after the second are ignored; with a single score,
        // slot 1 stays 0.0 and the result is 0.75 times that score.
        Double[] scoreArray = new Double[2];
        scoreArray[0] = 0.0;
        scoreArray[1] = 0.0;

        Collections.sort(scoreList);
        Collections.reverse(scoreList);//decrescent
        Double biggestScore = scoreList.get(0);
        int index = 0;
        for(Double eachScore: scoreList) {
            if (index == 0){//the biggest score network
                scoreArray[index] = (1 - penalty) * eachScore;
            }
            else if (index == 1) {//the second biggest score network
                boolean useTheSamePenalty = false;
                // A gap under 10 points keeps the 25% penalty: 80 and 75 give 60 and 56.25.
                if (biggestScore - eachScore < 10)
                    useTheSamePenalty = true;

                if (useTheSamePenalty){
                    scoreArray[index] = (1 - penalty) * eachScore;
                }
                else {
                    scoreArray[index] = (1 - incrementedPenalty) * eachScore;
                }
            }
            index++;
        }

        // each further score only fills the part of the 100-point range still left
        double finalScore = 0;
        for (int i = 0; i < scoreArray.length; i++) {
            if (i==0){
                finalScore = finalScore + scoreArray[i];
            }
            else{
                // For scores 80 and 60, the gap is 20, so the slots are 60 and 42, and the result
                // is 60 + 0.4 × 42 = 76.8.
                finalScore = finalScore + ((RANGE - finalScore)/RANGE)*scoreArray[i];
            }
        }
        return finalScore;
    }
}
