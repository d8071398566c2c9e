/*
 * Mutable pair whose equality and hash code are based on both values, with null allowed for
 * either.
 */
package io.mpos.shared.helper;

public class TwoValueHolder<F, S> {

    F mFirst;
    S mSecond;

    public TwoValueHolder(F first, S second) {
        this.mFirst = first;
        this.mSecond = second;
    }

    /**
     * The instanceof check ignores type arguments, so two holders with equal contents are equal
     * whatever their declared generic types. Null values compare equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        boolean returnValue = true;
        if (this == o) returnValue = true;
        else if (!(o instanceof TwoValueHolder))
            returnValue = false;
        else {
            TwoValueHolder<?, ?> that = (TwoValueHolder<?, ?>) o;

            if (mFirst != null ? !mFirst.equals(that.mFirst) : that.mFirst != null)
                returnValue = false;
            else if (mSecond != null ? !mSecond.equals(that.mSecond) : that.mSecond != null)
                returnValue = false;
        }

        return returnValue;
    }

    public F getFirst() {
        return mFirst;
    }

    public S getSecond() {
        return mSecond;
    }

    /**
     * Combines 31 times the first hash with the second hash, counting null as 0, so two null
     * values give 0.
     */
    @Override
    public int hashCode() {
        int result = mFirst != null ? mFirst.hashCode() : 0;
        result = 31 * result + (mSecond != null ? mSecond.hashCode() : 0);
        return result;
    }

    /**
     * Changing either value changes equals and hashCode, so a holder stored as a hash key must not
     * be modified while stored.
     */
    public void setFirst(F first) {
        this.mFirst = first;
    }

    public void setSecond(S second) {
        this.mSecond = second;
    }
}
