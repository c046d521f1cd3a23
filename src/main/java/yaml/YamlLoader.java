package yaml;

import al.RejectionCounterFunction;

import app.ui.ContentHolder;

import bl.Mark;

import app.diagnostics2.LoadedState;
import app.diagnostics2.OnboardingPage;
import app.diagnostics2.SearchState;
import app.diagnostics2.ThemeSpec;
import app.diagnostics2.TypeConverter;

import il.CollectionNode;
import il.Node;
import il.NodeId;
import il.Tag;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kl.ScannerInput;

import x2.NodeStack;

import zk.DocumentComposer;

public final class YamlLoader {
    public final RejectionCounterFunction context;
    public final com.fasterxml.jackson.databind.deser.std.f_2 jacksonDeserializer;
    public final ml.ImplicitResolvers implicitResolvers;
    public final String instanceId = "Yaml:" + System.identityHashCode(this);

    public YamlLoader(com.fasterxml.jackson.databind.deser.std.f_2 options) {
        Object sharedDefault = RejectionCounterFunction.DEFAULT;
        Object logger = TypeDescription.LOGGER;
        Class<Object> rootClass = Object.class;
        Object binaryTag = Tag.BINARY;
        Tag rootTag = new Tag(Object.class);
        TypeDescription typeDescription = new TypeDescription(rootClass, rootTag, null);
        RejectionCounterFunction rejectionCounterFunction2 = new RejectionCounterFunction(options);
        Tag nullTag = Tag.NULL;
        al.TypedConstructor nullConstructor = new al.TypedConstructor(rejectionCounterFunction2, 3);
        HashMap constructors = rejectionCounterFunction2.constructors;
        constructors.put(nullTag, nullConstructor);
        Tag boolTag = Tag.BOOL;
        constructors.put(boolTag, new al.ValueConstructor(rejectionCounterFunction2, 1));
        Tag intTag = Tag.INT;
        constructors.put(intTag, new al.TypedConstructor(rejectionCounterFunction2, 2));
        Tag floatTag = Tag.FLOAT;
        constructors.put(floatTag, new al.ValueConstructor(rejectionCounterFunction2, 2));
        constructors.put(Tag.SEQ, new al.TypedConstructor(rejectionCounterFunction2, 1));
        Tag timestampTag = Tag.TIMESTAMP;
        constructors.put(timestampTag, new al.TypedConstructor());
        constructors.put(Tag.STR, new al.TypedConstructor(rejectionCounterFunction2, 4));
        constructors.put(Tag.OMAP, new al.TypedConstructor(rejectionCounterFunction2, 5));
        constructors.put(Tag.SET, new al.NodeConstructor(rejectionCounterFunction2, 5));
        constructors.put(Tag.PAIRS, new al.TypedConstructor(rejectionCounterFunction2, 6));
        constructors.put(Tag.MAP, new al.NodeConstructor(rejectionCounterFunction2, 4));
        constructors.put(Tag.OTHER, new al.NodeConstructor(rejectionCounterFunction2, 3));
        al.ValueConstructor defaultConstructor = RejectionCounterFunction.DEFAULT;
        constructors.put(null, defaultConstructor);
        EnumMap kindConstructors = rejectionCounterFunction2.kindConstructors;
        kindConstructors.put(NodeId.scalar, defaultConstructor);
        kindConstructors.put(NodeId.sequence, defaultConstructor);
        kindConstructors.put(NodeId.mapping, defaultConstructor);
        constructors.put(null, new al.NodeConstructor(rejectionCounterFunction2, 2));
        Class<Object> objectClass = Object.class;
        Class cls = typeDescription.type;
        if (!objectClass.equals(cls)) {
            rejectionCounterFunction2.defaultTag = new Tag(cls);
        }
        kindConstructors.put(NodeId.scalar, new al.TypedConstructor(rejectionCounterFunction2, 0));
        kindConstructors.put(NodeId.mapping, new al.NodeConstructor(rejectionCounterFunction2, 0));
        kindConstructors.put(NodeId.sequence, new al.NodeConstructor(rejectionCounterFunction2, 1));
        Tag tag = typeDescription.tag;
        rejectionCounterFunction2.tagClasses.put(tag, cls);
        if (rejectionCounterFunction2.resolver == null) {
            rejectionCounterFunction2.resolver = new ContentHolder(4, (byte) 0);
        }
        typeDescription.resolver = rejectionCounterFunction2.resolver;
        HashMap typeDescriptions = rejectionCounterFunction2.typeDescriptions;
        TypeDescription typeDescription2 = (TypeDescription) typeDescriptions.put(cls, typeDescription);
        ll.RegistryBuilder registryBuilder = new ll.RegistryBuilder();
        registryBuilder.exactTypes = new HashMap();
        registryBuilder.assignableTypes = new LinkedHashMap();
        new ll.ParserHelper();
        registryBuilder.sealed = false;
        Map map3 = (LinkedHashMap) registryBuilder.assignableTypes;
        HashMap map4 = (HashMap) registryBuilder.exactTypes;
        map4.put(String.class, new TypeConverter(7));
        map4.put(Boolean.class, new TypeConverter(5));
        map4.put(Character.class, new TypeConverter(7));
        map4.put(UUID.class, new OnboardingPage(7));
        map4.put(byte[].class, new OnboardingPage(5));
        SearchState l2 = new SearchState();
        map4.put(short[].class, l2);
        map4.put(int[].class, l2);
        map4.put(long[].class, l2);
        map4.put(float[].class, l2);
        map4.put(double[].class, l2);
        map4.put(char[].class, l2);
        map4.put(boolean[].class, l2);
        map3.put(Number.class, new LoadedState(6));
        map3.put(List.class, new TypeConverter(6));
        map3.put(Map.class, new OnboardingPage(6));
        map3.put(Set.class, new ThemeSpec(7));
        map3.put(Iterator.class, new ThemeSpec(6));
        map3.put(new Object[0].getClass(), new ThemeSpec(5));
        map3.put(Date.class, new LoadedState(5));
        map3.put(Enum.class, new SearchState());
        map3.put(Calendar.class, new LoadedState(5));
        new HashMap();
        Map map5 = Collections.EMPTY_MAP;
        map4.put(null, new SearchState());
        ml.ImplicitResolvers implicitResolvers = new ml.ImplicitResolvers();
        implicitResolvers.resolvers = new HashMap();
        implicitResolvers.add(boolTag, ml.ImplicitResolvers.BOOL, "yYnNtTfFoO", 10);
        implicitResolvers.add(intTag, ml.ImplicitResolvers.INT, "-+0123456789", 1024);
        implicitResolvers.add(floatTag, ml.ImplicitResolvers.FLOAT, "-+0123456789.", 1024);
        implicitResolvers.add(Tag.MERGE, ml.ImplicitResolvers.MERGE, "<", 10);
        implicitResolvers.add(nullTag, ml.ImplicitResolvers.NULL, "~nN\u0000", 10);
        implicitResolvers.add(nullTag, ml.ImplicitResolvers.EMPTY, null, 10);
        implicitResolvers.add(timestampTag, ml.ImplicitResolvers.TIMESTAMP, "0123456789", 50);
        implicitResolvers.add(Tag.BINARY, ml.ImplicitResolvers.ANCHOR, "!&*", 10);
        if (!rejectionCounterFunction2.linked) {
            if (registryBuilder.resolver == null) {
                registryBuilder.resolver = new ContentHolder(4, (byte) 0);
            }
            ContentHolder sharedResolver = rejectionCounterFunction2.resolver = (ContentHolder) registryBuilder.resolver;
            rejectionCounterFunction2.linked = true;
            Iterator iterator = typeDescriptions.values().iterator();
            while (iterator.hasNext()) {
                ((TypeDescription) iterator.next()).resolver = sharedResolver;
            }
        } else if (!registryBuilder.sealed) {
            if (rejectionCounterFunction2.resolver == null) {
                rejectionCounterFunction2.resolver = new ContentHolder(4, (byte) 0);
            }
            ContentHolder ownResolver = rejectionCounterFunction2.resolver;
            registryBuilder.resolver = ownResolver;
            registryBuilder.sealed = true;
            Iterator iterator = map5.values().iterator();
            while (iterator.hasNext()) {
                ((TypeDescription) iterator.next()).resolver = ownResolver;
            }
        }
        this.context = rejectionCounterFunction2;
        this.context.ready = true;
        if (registryBuilder.resolver == null) {
            registryBuilder.resolver = new ContentHolder(4, (byte) 0);
        }
        ((ContentHolder) registryBuilder.resolver).getClass();
        this.jacksonDeserializer = options;
        this.implicitResolvers = implicitResolvers;
    }

    public final Object loadFromString(String str) {
        ScannerInput scannerInput = new ScannerInput(new StringReader(str));
        scannerInput.sourceName = "'string'";
        return loadDocument(scannerInput);
    }

    public final Object loadDocument(ScannerInput scannerInput) {
        jl.Parser parser = new jl.Parser(scannerInput, this.jacksonDeserializer);
        DocumentComposer documentComposer = new DocumentComposer(parser, this.implicitResolvers, this.jacksonDeserializer);
        al.ObjectConstructor rejectionCounterFunction = this.context;
        rejectionCounterFunction.getClass();
        Node node = null;
        parser.nextToken();
        if (!parser.checkToken(10)) {
            NodeStack nodeStack = documentComposer.events;
            nodeStack.reset();
            if (parser.checkToken(10)) {
                node = new CollectionNode(Tag.ROOT, false, Collections.EMPTY_LIST, ((yk.Event) ((ArrayList) nodeStack.snapshot()).get(0)).mark, DispatchTask.BLOCK);
            } else {
                parser.nextToken();
                Node composeNode = documentComposer.composeNode(null);
                nodeStack.reset();
                if (!((ArrayList) nodeStack.items).isEmpty()) {
                    nodeStack.snapshot();
                    composeNode.getClass();
                }
                parser.nextToken();
                documentComposer.anchors.clear();
                documentComposer.visited.clear();
                node = composeNode;
            }
        }
        if (!parser.checkToken(10)) {
            cl.Token token = parser.nextToken();
            Mark mark = token.mark;
            Mark mark2 = null;
            if (node != null) {
                mark2 = node.mark;
            }
            throw new jl.ComposerException("expected a single document in the stream", mark2, "but found another document", mark, null);
        }
        parser.nextToken();
        if (node == null || Tag.NULL.equals(node.tag)) {
            return ((al.RootConstructor) rejectionCounterFunction.constructors.get(Tag.NULL)).construct(node);
        }
        Tag tag = rejectionCounterFunction.defaultTag;
        if (tag != null) {
            node.tag = tag;
        }
        HashSet hashSet = rejectionCounterFunction.recursiveObjects;
        HashMap hashMap = rejectionCounterFunction.constructedObjects;
        try {
            Object construct = rejectionCounterFunction.construct(node);
            rejectionCounterFunction.finish();
            return construct;
        } catch (RuntimeException e) {
            throw e;
        } finally {
            hashMap.clear();
            hashSet.clear();
        }
    }

    @Override
    public final String toString() {
        return this.instanceId;
    }
}
