/*
 * Pairs an account id with a source application, both set only by the constructor; entity and
 * DynamoCommon calls take one as their last argument.
 */
package identity;

public class Token {
    private String accountId;
    private String sourceApplication;

    public Token(
            final String accountId,
            final String sourceApplication
    ) {
        this.accountId = accountId;
        this.sourceApplication = sourceApplication;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getSourceApplication() {
        return sourceApplication;
    }
}
