package identity;

public class Token {
    private final String accountId;
    private final String sourceApplication;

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
