/*
 * Builds one descriptor set from three descriptors and checks that bindings follow list order,
 * then that binding a resource of the wrong kind throws. The pool holds exactly one descriptor of
 * each type the set needs.
 */
package core.descriptors;

import core.enums.ShaderStage;
import core.texture.Sampler;

import java.util.List;

import org.junit.jupiter.api.Test;

import static core.Vulkan.device;
import static org.junit.jupiter.api.Assertions.*;

class DescriptorTest {

    @Test
    void numbersBindingsByPositionAndRefusesWrongBindings() {
        var sampler = new Sampler(device);
        // One slot per descriptor type, matching the three descriptors in the set.
        var pool = new DescriptorPool(device, new DescriptorPoolData(DescriptorPool.FlagBits.FREE_DESCRIPTOR_SET)
                .add(Descriptor.Type.UNIFORM_BUFFER, 1)
                .add(Descriptor.Type.COMBINED_IMAGE_SAMPLER, 1)
                .add(Descriptor.Type.SAMPLER, 1));
        var uniform = new Descriptor(Descriptor.Type.UNIFORM_BUFFER, ShaderStage.VERTEX);
        var image = new Descriptor(Descriptor.Type.COMBINED_IMAGE_SAMPLER, ShaderStage.FRAGMENT);
        // A sampler descriptor that is given its sampler up front, with a count of 1.
        var immutable = new Descriptor(Descriptor.Type.SAMPLER, 1, List.of(sampler), ShaderStage.FRAGMENT);
        var set = new DescriptorSet(pool, List.of(uniform, image, immutable));
        // Bindings are numbered by position in the list given to DescriptorSet: 0, 1 and 2.
        assertEquals(0, uniform.getBinding());
        assertEquals(1, image.getBinding());
        assertEquals(2, immutable.getBinding());

        // null is enough for the view and the buffer, because the type check throws with this
        // message before they are used.
        var error = assertThrows(RuntimeException.class, () -> uniform.bindImage(set, null, sampler));
        assertEquals("Cannot bind image to a descriptor of non matching type", error.getMessage());
        error = assertThrows(RuntimeException.class, () -> image.bindBuffer(set, null));
        assertEquals("Cannot bind buffer to a descriptor of non matching type", error.getMessage());
        pool.cleanup();
        sampler.cleanup();
    }
}
