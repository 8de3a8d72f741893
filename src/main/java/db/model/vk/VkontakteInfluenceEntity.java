/*
 * Wraps one Vkontakte DNA influence score, set at construction and read through getDnaInfluence.
 */
package db.model.vk;

public class VkontakteInfluenceEntity {
    private Double dnaInfluence;

    public VkontakteInfluenceEntity(final Double dnaInfluence) {
        this.dnaInfluence = dnaInfluence;
    }

    public Double getDnaInfluence() {
        return dnaInfluence;
    }
}
