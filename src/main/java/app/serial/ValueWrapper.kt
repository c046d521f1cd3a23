/*
 * Serves several roles chosen by kind: an annotation held for one class, a lazily computed value,
 * an include/exclude set matcher, an enum output-name table and a compact JSON formatter that
 * writes bare brackets and separators. subject and payload mean different things in each role, so
 * an instance is only used through the methods that fit how it was built. fromEnumClass builds the
 * enum-name table from mapper settings and an introspector.
 */
package app.serial

import java.io.Serializable
import java.lang.annotation.Annotation
import java.util.Collections
import java.util.Locale

import app.config.MapperSettings
import app.config.SettingFlag
import app.introspect.ClassDescriptor
import app.json.EncodedName
import app.json.OutputFormatter
import app.json.text.TextName
import app.lazy.LazyValue
import app.lazy.UninitializedValue
import app.meta.AnnotationSource
import app.meta.ClassHelpers
import app.writer.TextWriter

class ValueWrapper : OutputFormatter, Serializable, AnnotationSource, LazyValue {
    /**
     * Holds the class for kinds 1 and 3, the include set for kind 4, the lazy initializer until it
     * runs, or the formatter's root separator string.
     */
    @JvmField
    var subject: Any? = null
    /**
     * Holds the annotation, the encoded-name array, the exclude set or the computed lazy value;
     * UninitializedValue marks a value not yet computed.
     */
    @JvmField
    var payload: Any? = null
    @JvmField
    val kind: Int

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(subject: Class<*>, payload: Array<EncodedName?>) {
        this.kind = 3
        this.subject = subject
        val enumConstants = subject.enumConstants as Array<Enum<*>>?
        this.payload = payload
    }

    constructor(subject: Set<*>?, payload: Set<*>?) {
        this.kind = 4
        // A null include set becomes empty so matches() can call contains on it safely without a
        // null check.
        this.subject = subject ?: Collections.emptySet<Any>()
        this.payload = payload
    }

    constructor(subject: Class<*>, payload: Annotation) {
        this.kind = 1
        this.subject = subject
        this.payload = payload
    }

    /**
     * Returns the stored annotation only for exactly the class it was stored with; any other
     * class, subclasses included, gets null.
     */
    override fun findAnnotation(c: Class<*>): Annotation? {
        return if (subject as Class<*>? === c) payload as Annotation? else null
    }

    override fun size(): Int {
        return 1
    }

    override fun writeStartObject(writer: TextWriter) {
        writer.writeChar('{')
    }

    /**
     * subject holds the root separator in this role; null writes nothing.
     */
    override fun writeRootSeparator(writer: TextWriter) {
        val separator = subject as String?
        if (separator != null) {
            writer.writeText(separator)
        }
    }

    override fun writeFieldValueSeparator(writer: TextWriter) {
        payload as SeparatorConfig
        writer.writeChar(':')
    }

    override fun writeEndObject(writer: TextWriter, entryCount: Int) {
        writer.writeChar('}')
    }

    override fun writeStartArray(writer: TextWriter) {
        writer.writeChar('[')
    }

    override fun writeEndArray(writer: TextWriter, valueCount: Int) {
        writer.writeChar(']')
    }

    /**
     * The first call runs the initializer, stores its result in payload and drops the initializer;
     * later calls return the stored value.
     */
    override fun getValue(): Any? {
        if (payload === UninitializedValue) {
            payload = (subject as kotlin.jvm.functions.Function0<Any?>).invoke()
            subject = null
        }
        return payload
    }

    override fun isInitialized(): Boolean {
        return payload !== UninitializedValue
    }

    override fun writeEntrySeparator(writer: TextWriter) {
        payload as SeparatorConfig
        writer.writeChar(',')
    }

    override fun beforeItems(writer: TextWriter) {
    }

    override fun writeItemSeparator(writer: TextWriter) {
        payload as SeparatorConfig
        writer.writeChar(',')
    }

    override fun beforeEntries(writer: TextWriter) {
    }

    /**
     * True when the value is absent from a non-null exclude set or present in the include set;
     * e.g. include {a}, exclude {b}: c matches, b does not, and with no exclude set only include
     * membership counts.
     */
    fun matches(o: Any?): Boolean {
        val set = payload as Set<*>?
        return set != null && !set.contains(o) || (subject as Set<*>).contains(o)
    }

    override fun toString(): String {
        return when (kind) {
            // Reading the lazy value here would force it, so an uncomputed one is described
            // instead.
            2 -> if (isInitialized()) "${getValue()}" else "Lazy value not initialized yet."
            else -> super.toString()
        }
    }

    companion object {
        @JvmStatic
        fun fromEnumClass(settings: MapperSettings, klass: ClassDescriptor): ValueWrapper {
            val introspector = settings.introspector()
            val lowercase = settings.isEnabled(SettingFlag.WRITE_ENUMS_TO_LOWERCASE)
            val enumType = klass.rawType
            val noAnnotations = ClassHelpers.NO_ANNOTATIONS
            // Enum constants with bodies are subclasses of the enum, so their superclass is used
            // to get the full constant list.
            val constants = (if (enumType.superclass != Enum::class.java) enumType.superclass else enumType).enumConstants as Array<Enum<*>>?
                ?: throw IllegalArgumentException("No enum constants for class " + enumType.name)
            // The introspector fills explicit names into an array aligned with constants; null
            // entries fall back to the constant's own name.
            val explicitNames = introspector.findEnumNames(klass, constants, arrayOfNulls<String>(constants.size))
            val encoded = arrayOfNulls<EncodedName>(constants.size)

            for (i in constants.indices) {
                val constant = constants[i]
                var str = explicitNames[i]
                val name = constant.name
                if (str == null) {
                    str = if (lowercase) name.lowercase(Locale.getDefault()) else name
                }
                // Indexed by ordinal, so encoded[i] is the output name for the constant with
                // ordinal i; e.g. RED with no explicit name and lowercasing on gives red, using
                // the default locale.
                encoded[constant.ordinal] = TextName(str)
            }
            return ValueWrapper(enumType, encoded)
        }
    }
}
