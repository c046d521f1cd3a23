package yaml;

import com.google.android.gms.internal.measurement.tf_2;

import app.util.q_2;

import gm.i;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.diagnostics2.s0_2;

import yl.f_2;

public final class Yaml {
    public final fl.f_2 loaderOptions;
    public final km.a_2 implicitResolver;
    public final f_2 context;
    public final String name;

    public Yaml(fl.f_2 loaderOptions) {
        Object defaultConstruct = f_2.p;
        Object logger = TypeDescription.LOGGER;
        Class<Object> rootType = Object.class;
        Object baseTag = i.c;
        TypeDescription typeDescription = new TypeDescription(rootType, new i(Object.class), null);
        f_2 constructor = new f_2(loaderOptions);
        constructor.b.put(i.m, new yl.e_2(constructor, 3));
        constructor.b.put(i.l, new yl.i(constructor, 1));
        constructor.b.put(i.i, new yl.e_2(constructor, 2));
        constructor.b.put(i.j, new yl.i(constructor, 2));
        constructor.b.put(i.h, new yl.e_2(constructor, 1));
        constructor.b.put(i.k, new yl.e_2());
        constructor.b.put(i.g, new yl.e_2(constructor, 4));
        constructor.b.put(i.f, new yl.e_2(constructor, 5));
        constructor.b.put(i.e, new yl.d(constructor, 5));
        constructor.b.put(i.n, new yl.e_2(constructor, 6));
        constructor.b.put(i.o, new yl.d(constructor, 4));
        constructor.b.put(i.p, new yl.d(constructor, 3));
        constructor.b.put(null, f_2.p);
        EnumMap nodeConstructors = constructor.a;
        nodeConstructors.put(gm.e_2.scalar, f_2.p);
        nodeConstructors.put(gm.e_2.sequence, f_2.p);
        nodeConstructors.put(gm.e_2.mapping, f_2.p);
        constructor.b.put(null, new yl.d(constructor, 2));
        Class type = typeDescription.type;
        if (!Object.class.equals(type)) {
            constructor.h = new i(type);
        }
        nodeConstructors.put(gm.e_2.scalar, new yl.e_2(constructor, 0));
        nodeConstructors.put(gm.e_2.mapping, new yl.d(constructor, 0));
        nodeConstructors.put(gm.e_2.sequence, new yl.d(constructor, 1));
        constructor.m.put(typeDescription.tag, type);
        if (constructor.i_2 == null) {
            constructor.i_2 = new tf_2(3, (byte) 0);
        }
        typeDescription.resolver = constructor.i_2;
        TypeDescription previous = (TypeDescription) constructor.l.put(type, typeDescription);
        jm.b_2 representer = new jm.c_2();
        q_2 stringRepresent = new q_2(15);
        HashMap representers = representer.a;
        representers.put(String.class, stringRepresent);
        representers.put(Boolean.class, new q_2(13));
        representers.put(Character.class, new q_2(15));
        representers.put(UUID.class, new ia.e_2(15));
        ia.e_2 byteArrayRepresent = new ia.e_2(13);
        representers.put(byte[].class, byteArrayRepresent);
        bc.e_2 primitiveArrayRepresent = new bc.e_2(15);
        representers.put(short[].class, primitiveArrayRepresent);
        representers.put(int[].class, primitiveArrayRepresent);
        representers.put(long[].class, primitiveArrayRepresent);
        representers.put(float[].class, primitiveArrayRepresent);
        representers.put(double[].class, primitiveArrayRepresent);
        representers.put(char[].class, primitiveArrayRepresent);
        representers.put(boolean[].class, primitiveArrayRepresent);
        zc.a_2 numberRepresent = new zc.a_2(14);
        Map multiRepresenters = representer.b;
        multiRepresenters.put(Number.class, numberRepresent);
        multiRepresenters.put(List.class, new q_2(14));
        multiRepresenters.put(Map.class, new ia.e_2(14));
        multiRepresenters.put(Set.class, new cd.a_2(15));
        multiRepresenters.put(Iterator.class, new cd.a_2(14));
        multiRepresenters.put(new Object[0].getClass(), new cd.a_2(13));
        multiRepresenters.put(Date.class, new zc.a_2(13));
        multiRepresenters.put(Enum.class, new bc.e_2(14));
        multiRepresenters.put(Calendar.class, new zc.a_2(13));
        new HashMap<>();
        Map emptyMap = Collections.EMPTY_MAP;
        representers.put(null, new bc.e_2(13));
        km.a_2 resolver = new km.a_2();
        resolver.a = new HashMap<>();
        resolver.a(i.l, km.a_2.b, "yYnNtTfFoO", 10);
        resolver.a(i.i, km.a_2.d, "-+0123456789", 1024);
        resolver.a(i.j, km.a_2.c, "-+0123456789.", 1024);
        resolver.a(i.d, km.a_2.e, "<", 10);
        resolver.a(i.m, km.a_2.f, "~nN\u0000", 10);
        resolver.a(i.m, km.a_2.g, null, 10);
        resolver.a(i.k, km.a_2.h, "0123456789", 50);
        resolver.a(i.c, km.a_2.i_2, "!&*", 10);
        // Share one property helper between the constructor and the representer
        if (!constructor.j_2) {
            if (representer.c == null) {
                representer.c = new tf_2(3, (byte) 0);
            }
            constructor.i_2 = representer.c;
            constructor.j_2 = true;
            Iterator it = constructor.l.values().iterator();
            while (it.hasNext()) {
                ((TypeDescription) it.next()).resolver = constructor.i_2;
            }
        } else if (!representer.d) {
            if (constructor.i_2 == null) {
                constructor.i_2 = new tf_2(3, (byte) 0);
            }
            representer.c = constructor.i_2;
            representer.d = true;
            Iterator it2 = emptyMap.values().iterator();
            while (it2.hasNext()) {
                ((TypeDescription) it2.next()).resolver = representer.c;
            }
        }
        this.context = constructor;
        this.context.k = true;
        if (representer.c == null) {
            representer.c = new tf_2(3, (byte) 0);
        }
        representer.c.getClass();
        this.loaderOptions = loaderOptions;
        this.implicitResolver = resolver;
        this.name = "Yaml:" + System.identityHashCode(this);
    }

    public final Object load(String str) {
        im.b_2 reader = new im.b_2(new StringReader(str));
        reader.a = "'string'";
        return loadFromReader(reader);
    }

    public final Object loadFromReader(im.b_2 reader) {
        hm.f_2 parser = new hm.f_2(reader, this.loaderOptions);
        xl.a_2 composer = new xl.a_2(parser, this.implicitResolver, this.loaderOptions);
        yl.b_2 constructor = this.context;
        constructor.getClass();
        parser.d();
        zl.a_2 mark = null;
        gm.d node;
        if (parser.c(10)) {
            node = null;
        } else {
            s0_2 state = composer.g;
            state.d();
            if (parser.c(10)) {
                zl.a_2 commentMark = ((wl.b_2) ((ArrayList) state.e()).get(0)).a;
                List list = Collections.EMPTY_LIST;
                node = new gm.c_2(i.r, false, list, commentMark, FlowStyle.BLOCK);
            } else {
                parser.d();
                node = composer.a(null);
                state.d();
                if (!((ArrayList) state.b).isEmpty()) {
                    state.e();
                    node.getClass();
                }
                parser.d();
                composer.c.clear();
                composer.d.clear();
            }
        }
        // Only a single document is accepted from the stream
        if (!parser.c(10)) {
            am.e_2 event = parser.d();
            zl.a_2 problemMark = node != null ? node.b : mark;
            throw new hm.a_2("expected a single document in the stream", problemMark, "but found another document", event.a, null);
        }
        parser.d();
        if (node == null || i.m.equals(node.a)) {
            return ((yl.c_2) constructor.b.get(i.m)).a(node);
        }
        i rootTag = constructor.h;
        if (rootTag != null) {
            node.a = rootTag;
        }
        HashSet recursiveObjects = constructor.e;
        HashMap constructedObjects = constructor.d_2;
        try {
            Object data = constructor.b(node);
            constructor.d();
            return data;
        } finally {
            constructedObjects.clear();
            recursiveObjects.clear();
        }
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
