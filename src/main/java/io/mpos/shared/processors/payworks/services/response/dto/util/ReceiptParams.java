/*
 * Immutable value holding the locale, region and timezone strings used for a receipt, comparable
 * by value through equals and hashCode.
 */
package io.mpos.shared.processors.payworks.services.response.dto.util;

public class ReceiptParams {

	private String locale;
	private String region;
	private String timezone;

	public ReceiptParams(final String locale, final String region, final String timezone) {
		this.locale = locale;
		this.region = region;
		this.timezone = timezone;
	}

	/**
	 * All three fields are dereferenced without null checks, so both equals and hashCode throw
	 * NullPointerException if any constructor argument was null. Callers must pass three non-null
	 * strings.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final ReceiptParams that = (ReceiptParams) o;

		return locale.equals(that.locale) && region.equals(that.region) && timezone.equals(that.timezone);
	}

	public String getLocale() {
		return locale;
	}

	public String getRegion() {
		return region;
	}

	public String getTimezone() {
		return timezone;
	}

	@Override
	public int hashCode() {
		int result = locale.hashCode();
		result = 31 * result + region.hashCode();
		result = 31 * result + timezone.hashCode();
		return result;
	}
}
