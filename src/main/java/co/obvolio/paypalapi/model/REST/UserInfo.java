package co.obvolio.paypalapi.model.REST;

/**
 * OpenID user info (REST userinfo call); no field of it is read.
 */
public class UserInfo {
}
