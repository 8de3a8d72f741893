/*
 * Wraps one Facebook DNA influence score, set at construction and read through getDnaInfluence.
 */
package db.model.fb;

public class FacebookInfluenceEntity {
    private Double dnaInfluence;

    public FacebookInfluenceEntity(final Double dnaInfluence) {
        this.dnaInfluence = dnaInfluence;
    }

    public Double getDnaInfluence() {
        return dnaInfluence;
    }
}
