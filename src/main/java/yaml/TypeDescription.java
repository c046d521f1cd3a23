/*
 * Describes one Java type together with its YAML tag and resolves property names for it. The first
 * call to findProperty checks that the type's own property map holds no entries. Each lookup tries
 * that map, then defers to the resolver, which is assigned after construction. With no resolver,
 * it returns null.
 */
package yaml;

import app.ui.ContentHolder;

import il.Tag;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import q.HashCombiner;

public final class TypeDescription {
    public static final fc.Logger LOGGER;
    public final Class type;
    public final Tag tag;
    public transient ContentHolder resolver;
    public final Map properties;
    public transient boolean propertiesChecked;
    public Class rootType;

    static {
        LOGGER = new fc.Logger(TypeDescription.class.getPackage().getName());
    }

    public TypeDescription(Class type, Tag tag, Class rootType) {
        // The map is fixed to an empty map here, so the containsKey check in findProperty never
        // matches and each lookup goes to the resolver.
        this.properties = Collections.EMPTY_MAP;
        this.type = type;
        this.tag = tag;
        this.rootType = rootType;
    }

    public final hl.Property findProperty(String str) {
        if (!this.propertiesChecked) {
            Iterator iterator = this.properties.values().iterator();
            if (iterator.hasNext()) {
                throw HashCombiner.illegalState(iterator);
            }
            this.propertiesChecked = true;
        }
        if (this.properties.containsKey(str)) {
            return (hl.Property) this.properties.get(str);
        }
        ContentHolder contentHolder = this.resolver;
        if (contentHolder != null) {
            return contentHolder.findProperty(contentHolder.state, this.type, str);
        }
        return null;
    }

    @Override
    public final String toString() {
        return "TypeDescription for " + this.type + " (tag='" + this.tag + "')";
    }
}
