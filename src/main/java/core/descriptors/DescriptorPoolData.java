/*
 * Collects the creation flags and per-type descriptor counts that a DescriptorPool is built from,
 * and add returns this so calls can be chained.
 */
package core.descriptors;

import java.util.HashMap;
import java.util.Map;

public class DescriptorPoolData {
    private Map<Descriptor.Type, Integer> descriptorTypeMap;
    private int flags;

    public DescriptorPoolData(DescriptorPool.FlagBits... flagBits) {
        int flags = 0;
        for (DescriptorPool.FlagBits flag : flagBits) {
            flags |= flag.bit;
        }
        this.flags = flags;
        this.descriptorTypeMap = new HashMap<>();
    }

    /**
     * Replaces any earlier count for the same type rather than adding to it.
     */
    public DescriptorPoolData add(Descriptor.Type type, int count) {
        descriptorTypeMap.put(type, count);
        return this;
    }

    public Map<Descriptor.Type, Integer> getDescriptorTypeMap() {
        return descriptorTypeMap;
    }

    public int getFlags() {
        return flags;
    }
}
