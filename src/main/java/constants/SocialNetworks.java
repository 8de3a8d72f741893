/*
 * Enumerates the two social networks the program knows, Vkontakte and Facebook.
 */
package constants;

public enum SocialNetworks {
    Vkontakte,
    Facebook
}
