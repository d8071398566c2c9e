/*
 * Holds an update status together with a mutable set of affected components, and lets callers
 * query, grow and shrink that set in place. The set passed in is kept by reference, so add and
 * remove calls change the caller's set too, and the getter hands out that same live set. Equality
 * and hashing combine both fields and treat null as a value of its own.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;

import java.util.EnumSet;

public class DefaultAccessoryUpdateRequirement implements AccessoryUpdateRequirement {
    AccessoryUpdateRequirementStatus mAccessoryUpdateRequirementStatus;
    /**
     * May be null; then addRequiredComponent, affects and removeRequiredComponent throw
     * NullPointerException, while equals, hashCode and toString still work.
     */
    EnumSet<AccessoryUpdateRequirementComponent> mAccessoryUpdateRequirementComponent;

    public DefaultAccessoryUpdateRequirement(AccessoryUpdateRequirementStatus accessoryUpdateRequirementStatus, EnumSet<AccessoryUpdateRequirementComponent> accessoryUpdateRequirementComponent) {
        mAccessoryUpdateRequirementStatus = accessoryUpdateRequirementStatus;
        mAccessoryUpdateRequirementComponent = accessoryUpdateRequirementComponent;
    }

    /**
     * Adding a component that is already present leaves the set unchanged, since an EnumSet holds
     * no duplicates.
     */
    public void addRequiredComponent(AccessoryUpdateRequirementComponent component) {
        mAccessoryUpdateRequirementComponent.add(component);
    }

    public boolean affects(AccessoryUpdateRequirementComponent component) {
        return mAccessoryUpdateRequirementComponent.contains(component);
    }

    /**
     * Compares the component sets by content and the statuses by reference, which for enum
     * constants is the same as value equality; a subclass instance can pass the instanceof check.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultAccessoryUpdateRequirement)) return false;

        DefaultAccessoryUpdateRequirement that = (DefaultAccessoryUpdateRequirement) o;

        if (mAccessoryUpdateRequirementComponent != null ? !mAccessoryUpdateRequirementComponent.equals(that.mAccessoryUpdateRequirementComponent) : that.mAccessoryUpdateRequirementComponent != null)
            return false;
        if (mAccessoryUpdateRequirementStatus != that.mAccessoryUpdateRequirementStatus)
            return false;

        return true;
    }

    @Override
    public EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents() {
        return mAccessoryUpdateRequirementComponent;
    }

    @Override
    public AccessoryUpdateRequirementStatus getUpdateRequirementStatus() {
        return mAccessoryUpdateRequirementStatus;
    }

    /**
     * Computes 31 * statusHash + setHash, using 0 for a null field, so a null status with a null
     * set gives 0; changing the set while this object sits in a hash-based collection changes this
     * value.
     */
    @Override
    public int hashCode() {
        int result = mAccessoryUpdateRequirementStatus != null ? mAccessoryUpdateRequirementStatus.hashCode() : 0;
        result = 31 * result + (mAccessoryUpdateRequirementComponent != null ? mAccessoryUpdateRequirementComponent.hashCode() : 0);
        return result;
    }

    /**
     * Removing a component that is not in the set does nothing.
     */
    public void removeRequiredComponent(AccessoryUpdateRequirementComponent component) {
        mAccessoryUpdateRequirementComponent.remove(component);
    }

    public void setAccessoryUpdateRequirementComponent(EnumSet<AccessoryUpdateRequirementComponent> accessoryUpdateRequirementComponent) {
        mAccessoryUpdateRequirementComponent = accessoryUpdateRequirementComponent;
    }

    public void setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus accessoryUpdateRequirementStatus) {
        mAccessoryUpdateRequirementStatus = accessoryUpdateRequirementStatus;
    }

    @Override
    public String toString() {
        return "DefaultAccessoryUpdateRequirement{" +
                "mAccessoryUpdateRequirementStatus=" + mAccessoryUpdateRequirementStatus +
                ", mAccessoryUpdateRequirementComponent=" + mAccessoryUpdateRequirementComponent +
                '}';
    }
}
