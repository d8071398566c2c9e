package co.obvolio.api.model;

/**
 * A provider's access token as the Control API stores it; Gson writes each by its own class.
 */
public abstract class ControlToken {
}
