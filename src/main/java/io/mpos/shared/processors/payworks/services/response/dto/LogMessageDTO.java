/*
 * Carries one log entry as a level number, a tag and a message text. It has value semantics:
 * equals, hashCode and toString all use exactly those three fields, and each of them tolerates a
 * null tag or message.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class LogMessageDTO {

    private int level;
    private String tag;
    private String message;

    /**
     * Leaves level at 0 and tag and message at null until the setters are called.
     */
    public LogMessageDTO() {

    }

    public LogMessageDTO(final int level, final String tag, final String message) {
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    /**
     * Requires an exact class match, so a subclass instance never equals a LogMessageDTO. Two null
     * tags, or two null messages, count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final LogMessageDTO that = (LogMessageDTO) o;

        if (level != that.level) return false;
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
        return !(message != null ? !message.equals(that.message) : that.message != null);
    }

    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Agrees with equals, and a null field contributes 0. For example, level 2 with a null tag and
     * message gives 2*31*31 = 1922.
     */
    @Override
    public int hashCode() {
        int result = level;
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "LogMessageDTO{" +
                "level=" + level +
                ", tag='" + tag + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
