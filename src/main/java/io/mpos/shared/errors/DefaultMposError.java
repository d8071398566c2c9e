/*
 * SDK-side MposError that holds an error type, the source taken from that type, a localized info
 * text, optional developer info and an optional exception. The base constructor looks up the
 * localized text, and the other two constructors chain onto it, so every instance tries that
 * lookup. isSdkError is always true, and toString joins the fields that are set into one line for
 * logging.
 */
package io.mpos.shared.errors;

import io.mpos.errors.ErrorSource;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;

public final class DefaultMposError implements MposError {

    private final ErrorType mErrorType;
    private String mInfo = null;
    private ErrorSource mErrorSource = ErrorSource.UNKNOWN;
    private String mDeveloperInfo = null;
    private Exception mException;

    public DefaultMposError(final ErrorType errorType) {
        mErrorType = errorType;
        mErrorSource = mErrorType.getErrorSource();
        try {
            // Asks for the text for the type's key in the default locale, centered to width 40,
            // and keeps only the first line, trimmed; a null or empty result leaves mInfo null.
            String[] localizedString = LocalizationServer.getInstance().getCenteredLocalizationError(
                    AbstractProvider.DefaultLocale, 40,
                    mErrorType.getKey());
            if (localizedString != null && localizedString.length > 0) {
                mInfo = localizedString[0].trim();
            }
        } catch (final Exception ignored) {
            Log.w("MposError", "No suitable localization found for key: " + mErrorType.getKey());
        }
    }

    public DefaultMposError(final ErrorType errorType, final String developerInfo) {
        this(errorType);
        mDeveloperInfo = developerInfo;

    }

    public DefaultMposError(final Exception e) {
        // The error type is INTERNAL_INCONSISTENCY and the exception's localized message becomes
        // the developer info.
        this(ErrorType.INTERNAL_INCONSISTENCY, e.getLocalizedMessage());
        mException = e;
    }

    /**
     * Replaces any exception stored earlier and returns this instance, so it can be chained, e.g.
     * new DefaultMposError(type).add(e).
     */
    public DefaultMposError add(final Exception e) {
        mException = e;
        return this;
    }

    @Override
    public String getDeveloperInfo() {
        return mDeveloperInfo;
    }

    @Override
    public ErrorSource getErrorSource() {
        return mErrorSource;
    }

    @Override
    public ErrorType getErrorType() {
        return mErrorType;
    }

    /**
     * Returns an Exception that implies the reason for this error. It is meant to be a hint to further
     * debugging and/or support assistance.
     *
     * @return Exception for additional hints
     */
    @Override
    public Exception getException() {
        return mException;
    }

    @Override
    public String getInfo() {
        return mInfo;
    }

    @Override
    public boolean isSdkError() {
        return true;
    }

    public void setInfo(final String info) {
        // Trims like the constructor does; null stays null.
        mInfo = info != null ? info.trim() : null;
    }

    @Override
    public String toString() {
        // Gives e.g. INTERNAL_INCONSISTENCY(SOURCE), developerInfo='x', where each optional part
        // appears only when its field is not null.
        final StringBuilder result = new StringBuilder();
        result.append(mErrorType);
        result.append("(");
        result.append(mErrorSource);
        result.append(")");
        if (mInfo != null) {
            result.append(", info='").append(mInfo).append('\'');
        }
        if (mDeveloperInfo != null) {
            result.append(", developerInfo='").append(mDeveloperInfo).append('\'');
        }
        if (mException != null) {
            result.append(", exception='").append(mException.getLocalizedMessage()).append('\'');
        }
        return result.toString();
    }

}
