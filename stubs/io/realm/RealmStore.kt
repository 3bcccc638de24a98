// Stand-in for the Realm database library (the old Realm API is not served, and newer Realm
// needs Android native libraries). Written for this project: the store behind a realm file and
// its own simple file format (not Realm's).
package io.realm

import io.realm.annotations.PrimaryKey
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap

/**
 * The objects of one realm file, per class in insertion order. One store per file path and JVM:
 * the first open of a path reads the file if it exists; each transaction writes it whole.
 */
internal class RealmStore private constructor(private val file: File, private var version: Long) {
    private val objects = LinkedHashMap<Class<*>, MutableList<RealmObject>>()
    private var backedByFile = false

    fun <T : RealmObject> find(clazz: Class<T>, conditions: List<Pair<String, String?>>): List<T> =
        objects[clazz].orEmpty().filter { o -> conditions.all { (path, value) -> matches(o, path, value) } }.map(clazz::cast)

    private fun matches(obj: RealmObject, path: String, value: String?): Boolean {
        var v: Any? = obj
        for (name in path.split('.')) {
            val o = v ?: return false
            val field = fieldNamed(o.javaClass, name)
                ?: throw IllegalArgumentException("${o.javaClass.name} has no field '$name' (in '$path')")
            v = field.get(o)
        }
        return v == value
    }

    /** Stores [obj] (replacing the one with the same primary key) and the objects it links to. */
    fun put(obj: RealmObject, seen: MutableSet<RealmObject> = Collections.newSetFromMap(IdentityHashMap())) {
        if (!seen.add(obj)) return
        val list = objects.getOrPut(obj.javaClass) { ArrayList() }
        val key = primaryKey(obj.javaClass)
        val at = if (key == null) list.indexOfFirst { it === obj } else key.get(obj).let { k -> list.indexOfFirst { key.get(it) == k } }
        if (at < 0) list.add(obj)
        else if (list[at] !== obj) { list[at].realmStore = null; list[at] = obj }
        obj.realmStore = this
        for (f in fields(obj.javaClass)) when (val v = f.get(obj)) {
            is RealmObject -> put(v, seen)
            is RealmList<*> -> v.forEach { put(it, seen) }
        }
    }

    /** Deletes [obj]; stored objects linking to it get the link set to null or dropped from their RealmList. */
    fun remove(obj: RealmObject) {
        if (objects[obj.javaClass]?.removeIf { it === obj } != true) return
        obj.realmStore = null
        for (o in objects.values.flatten()) for (f in fields(o.javaClass)) {
            val v = f.get(o)
            if (v === obj) f.set(o, null) else if (v is RealmList<*>) v.removeIf { it === obj }
        }
    }

    fun transaction(block: () -> Unit) {
        val before = objects.mapValuesTo(LinkedHashMap<Class<*>, MutableList<RealmObject>>()) { ArrayList(it.value) }
        try {
            block()
            save()
        } catch (e: Throwable) {
            objects.values.flatten().forEach { it.realmStore = null }
            objects.clear()
            objects.putAll(before)
            objects.values.flatten().forEach { it.realmStore = this }
            throw e
        }
    }

    // File: magic, schema version, object count, each object's class name, then per object its
    // fields as (name, tag, value). Links are object indexes, so shared objects stay shared.
    private fun save() {
        val all = objects.values.flatten()
        val index = IdentityHashMap<RealmObject, Int>().apply { all.forEachIndexed { i, o -> put(o, i) } }
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        DataOutputStream(BufferedOutputStream(tmp.outputStream())).use { out ->
            out.writeUTF(MAGIC)
            out.writeLong(version)
            out.writeInt(all.size)
            all.forEach { out.writeUTF(it.javaClass.name) }
            for (o in all) {
                val fs = fields(o.javaClass)
                out.writeInt(fs.size)
                for (f in fs) {
                    out.writeUTF(f.name)
                    writeValue(out, f.get(o), index) { "${f.declaringClass.name}.${f.name}" }
                }
            }
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        backedByFile = true
    }

    private fun writeValue(out: DataOutputStream, v: Any?, index: Map<RealmObject, Int>, where: () -> String) {
        when (v) {
            null -> out.writeByte(T_NULL)
            is String -> v.toByteArray(Charsets.UTF_8).let { out.writeByte(T_STRING); out.writeInt(it.size); out.write(it) }
            is Date -> { out.writeByte(T_DATE); out.writeLong(v.time) }
            is Boolean -> { out.writeByte(T_BOOLEAN); out.writeBoolean(v) }
            is Int -> { out.writeByte(T_INT); out.writeInt(v) }
            is Long -> { out.writeByte(T_LONG); out.writeLong(v) }
            is Float -> { out.writeByte(T_FLOAT); out.writeFloat(v) }
            is Double -> { out.writeByte(T_DOUBLE); out.writeDouble(v) }
            // a link to an object that is not stored is written as null, a list keeps only stored elements
            is RealmObject -> index[v]?.let { out.writeByte(T_LINK); out.writeInt(it) } ?: out.writeByte(T_NULL)
            is RealmList<*> -> v.mapNotNull { index[it] }.let { ids ->
                out.writeByte(T_LIST); out.writeInt(ids.size); ids.forEach(out::writeInt)
            }
            else -> throw IllegalArgumentException("${where()}: unsupported field type ${v.javaClass.name}")
        }
    }

    private fun load() {
        DataInputStream(BufferedInputStream(file.inputStream())).use { inp ->
            check(inp.readUTF() == MAGIC) { "$file is not a realm file of this stand-in" }
            version = inp.readLong()
            val loader = RealmStore::class.java.classLoader
            val all = List(inp.readInt()) {
                Class.forName(inp.readUTF(), true, loader).getDeclaredConstructor()
                    .apply { isAccessible = true }.newInstance() as RealmObject
            }
            for (o in all) {
                repeat(inp.readInt()) {
                    val field = fieldNamed(o.javaClass, inp.readUTF())
                    val v = readValue(inp, all)
                    if (field != null && (v != null || !field.type.isPrimitive)) field.set(o, v)
                }
                o.realmStore = this
                objects.getOrPut(o.javaClass) { ArrayList() }.add(o)
            }
        }
        backedByFile = true
    }

    private fun readValue(inp: DataInputStream, all: List<RealmObject>): Any? = when (val tag = inp.readByte().toInt()) {
        T_NULL -> null
        T_STRING -> String(ByteArray(inp.readInt()).also { inp.readFully(it) }, Charsets.UTF_8)
        T_DATE -> Date(inp.readLong())
        T_BOOLEAN -> inp.readBoolean()
        T_INT -> inp.readInt()
        T_LONG -> inp.readLong()
        T_FLOAT -> inp.readFloat()
        T_DOUBLE -> inp.readDouble()
        T_LINK -> all[inp.readInt()]
        T_LIST -> RealmList<RealmObject>().apply { repeat(inp.readInt()) { add(all[inp.readInt()]) } }
        else -> throw IllegalStateException("$file: unknown value tag $tag")
    }

    companion object {
        private const val MAGIC = "io.realm stand-in store 1"
        private const val T_NULL = 0; private const val T_STRING = 1; private const val T_DATE = 2
        private const val T_BOOLEAN = 3; private const val T_INT = 4; private const val T_LONG = 5
        private const val T_FLOAT = 6; private const val T_DOUBLE = 7; private const val T_LINK = 8
        private const val T_LIST = 9

        private val stores = HashMap<String, RealmStore>()
        private val fieldCache = HashMap<Class<*>, List<Field>>()

        /** The store for the configuration's file, keyed by its absolute path; read from the file on the
         *  first open in this JVM (or again if the file was deleted since it was written). */
        fun open(config: RealmConfiguration): RealmStore = synchronized(stores) {
            val path = config.file.absolutePath
            val known = stores[path]
            val store = if (known != null && !(known.backedByFile && !config.file.exists())) known
                else RealmStore(config.file, config.schemaVersion).also {
                    if (config.file.exists()) it.load()
                    stores[path] = it
                }
            if (store.version < config.schemaVersion) {
                config.migration?.migrate(DynamicRealm(), store.version, config.schemaVersion)
                store.version = config.schemaVersion
                store.save()
            }
            store
        }

        /** Instance fields from the class up to (not including) RealmObject, without static, transient and synthetic ones. */
        private fun fields(clazz: Class<*>): List<Field> = synchronized(fieldCache) {
            fieldCache.getOrPut(clazz) {
                generateSequence<Class<*>>(clazz) { it.superclass }
                    .takeWhile { it != RealmObject::class.java && it != Any::class.java }
                    .flatMap { it.declaredFields.asSequence() }
                    .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
                    .onEach { it.isAccessible = true }
                    .toList()
            }
        }

        private fun fieldNamed(clazz: Class<*>, name: String): Field? = fields(clazz).firstOrNull { it.name == name }

        private fun primaryKey(clazz: Class<*>): Field? = fields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
    }
}
