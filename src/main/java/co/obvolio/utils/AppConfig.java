package co.obvolio.utils;

import java.util.HashMap;

/**
 * The feature rules of the signed-in account's type (set by PermissionsTranslator): a feature key
 * maps to a rule that hides, blocks or forces it; a key with no rule is shown and allowed.
 */
public class AppConfig {

    public enum Rule {
        HIDE, BLOCK, FORCE
    }

    private static AppConfig instance;

    /**
     * Empty until setRules, so until then nothing is hidden, blocked or forced.
     */
    private HashMap<String, Rule> rules = new HashMap<>();
    private String accountType = PermissionsTranslator.STANDARD;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public void setRules(HashMap<String, Rule> rules) {
        // Replaces the whole map; a key left out loses its rule.
        this.rules = rules;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountType() {
        return accountType;
    }

    public boolean hidden(String key) {
        // A key with no rule gives null, which matches no Rule, so all three checks are false.
        return rules.get(key) == Rule.HIDE;
    }

    public boolean blocked(String key) {
        return rules.get(key) == Rule.BLOCK;
    }

    public boolean forced(String key) {
        return rules.get(key) == Rule.FORCE;
    }
}
