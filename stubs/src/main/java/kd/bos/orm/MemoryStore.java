// Stand-in for the platform's database (the real platform is not here): one in-memory store of saved bills, preset rows and BOTP links.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.Expr;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    // {srcEntity, srcBillId, srcEntryId, tgtEntity, tgtBillId, tgtEntryId}
    private static final List<Object[]> LINKS = new ArrayList<>();

    private MemoryStore() {
    }

    // Drops every saved bill and link; preset rows (data/<entity>.json) are read again on first use.
    public static synchronized void reset() {
        TABLES.clear();
        LINKS.clear();
    }

    // Records a BOTP link: source row -> target row (what a push leaves behind).
    public static synchronized void addLink(String srcEntity, Long srcBillId, Long srcEntryId,
                                            String tgtEntity, Long tgtBillId, Long tgtEntryId) {
        LINKS.add(new Object[]{srcEntity, srcBillId, srcEntryId, tgtEntity, tgtBillId, tgtEntryId});
    }

    // The bills of the entity's type: another form of an entity (metadata "table") reads its table.
    private static synchronized Map<Long, DynamicObject> table(String number) {
        String entity = EntityMetadataCache.getDataEntityType(number).getName();
        Map<Long, DynamicObject> t = TABLES.get(entity);
        if (t == null) {
            t = new LinkedHashMap<>();
            TABLES.put(entity, t);
            for (DynamicObject o : readPreset(entity)) {
                t.put((Long) o.getPkValue(), o);
            }
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    private static List<DynamicObject> readPreset(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        try (InputStream in = MemoryStore.class.getClassLoader().getResourceAsStream("data/" + entity + ".json")) {
            if (in == null) {
                return out;
            }
            ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            for (Map<String, Object> row : (List<Map<String, Object>>) mapper.readValue(in, List.class)) {
                DynamicObject o = new DynamicObject(type);
                fill(o, row, entity);
                assignIds(o);
                out.add(o);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Bad data/" + entity + ".json", e);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject o, Map<String, Object> row, String entity) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicProperty p = o.getDynamicObjectType().getProperty(e.getKey());
            if (p != null && p.isEntry()) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object r : (List<Object>) e.getValue()) {
                    fill(rows.addNew(), (Map<String, Object>) r, entity);
                }
            } else if (p != null || e.getKey().endsWith("_id")) {
                o.set(e.getKey(), e.getValue());
            } else {
                Logger.getLogger(MemoryStore.class.getName()).warning("data/" + entity + ".json: no field '" + e.getKey()
                        + "' on '" + o.getDynamicObjectType().getName() + "' in its metadata; skipped");
            }
        }
    }

    // New bills and entry rows get ids; entry rows get seq 1..n.
    private static void assignIds(DynamicObject o) {
        if (o.getLong("id") == 0) {
            o.set("id", DB.genGlobalLongId());
        }
        for (IDataEntityProperty ip : o.getDynamicObjectType().getProperties()) {
            if (((DynamicProperty) ip).isEntry()) {
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(ip.getName())) {
                    assignIds(row);
                    row.set("seq", seq++);
                }
            }
        }
    }

    // ---- bills ----------------------------------------------------------------------------------

    // A copy of the stored row, or null.
    public static DynamicObject loadRef(String entity, Long id) {
        DynamicObject o = table(entity).get(id);
        return o == null ? null : o.deepCopy();
    }

    /**
     * Each bill is copied into the in-memory map at once, unlike a database: there is no
     * transaction to roll back, and nothing saved outlasts the running JVM.
     */
    public static synchronized DynamicObject[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            assignIds(bill);
            table(bill.getDataEntityType().getName()).put(bill.getLong("id"), bill.deepCopy());
        }
        return bills;
    }

    public static synchronized DynamicObject[] loadByPks(String entity, Object[] pks) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = table(entity).get(Expr.toLong(pk));
            if (o != null) {
                out.add(o.deepCopy());
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    // Whole bills where the header or any entry row matches, in store order or by orderBy (header fields).
    public static synchronized DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        for (Object[] item : Expr.parseSelect(select)) {
            ((Expr) item[1]).paths(paths);
        }
        entryOf(EntityMetadataCache.getDataEntityType(entity), paths);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject bill : match(entity, filters)) {
            out.add(bill.deepCopy());
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            out.sort(order(orderBy, b -> p -> read(b, null, null, p)));
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> bills = match(entity, filters);
        for (DynamicObject bill : bills) {
            table(entity).remove(bill.getLong("id"));
        }
        return bills.size();
    }

    private static List<DynamicObject> match(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Expr filter = combine(filters);
        List<String> paths = new ArrayList<>();
        if (filter != null) {
            filter.paths(paths);
        }
        String entry = entryOf(type, paths);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject bill : table(entity).values()) {
            for (DynamicObject row : rows(bill, entry)) {
                if (filter == null || filter.test(p -> read(bill, row, entry, p))) {
                    out.add(bill);
                    break;
                }
            }
        }
        return out;
    }

    // ---- queries --------------------------------------------------------------------------------

    // Plain rows: one per bill, or one per entry row when the select list or a filter names an entry field.
    public static synchronized DataSet query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object[]> items = Expr.parseSelect(select);
        Expr filter = combine(filters);
        List<String> paths = new ArrayList<>();
        if (filter != null) {
            filter.paths(paths);
        }
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            ((Expr) items.get(i)[1]).paths(paths);
            fields[i] = new Field((String) items.get(i)[0], DataType.AnyType);
        }
        String entry = entryOf(type, paths);
        List<Object[]> found = new ArrayList<>();
        List<Expr.Resolver> ctx = new ArrayList<>();
        for (DynamicObject bill : table(entity).values()) {
            for (DynamicObject row : rows(bill, entry)) {
                Expr.Resolver r = p -> read(bill, row, entry, p);
                if (filter == null || filter.test(r)) {
                    Object[] values = new Object[items.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = ((Expr) items.get(i)[1]).eval(r);
                    }
                    found.add(values);
                    ctx.add(r);
                }
            }
        }
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            idx.add(i);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (Object[] item : items) {
                names.add((String) item[0]);
            }
            idx.sort(order(orderBy, i -> p -> names.contains(p) ? found.get(i)[names.indexOf(p)] : ctx.get(i).get(p)));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Integer i : idx) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            rows.add(found.get(i));
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    // Sorts by "f [asc|desc], ..."; values come from the resolver made for each element.
    public static <T> Comparator<T> order(String orderBy, java.util.function.Function<T, Expr.Resolver> of) {
        Comparator<T> c = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<T> one = (a, b) -> compare(of.apply(a).get(w[0]), of.apply(b).get(w[0]));
            c = c.thenComparing(desc ? one.reversed() : one);
        }
        return c;
    }

    // Nulls first; otherwise the evaluator's order.
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = Expr.compare(a, b);
        return c == null ? 0 : c;
    }

    private static Expr combine(QFilter[] filters) {
        Expr e = null;
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    e = e == null ? f.getExpr() : Expr.and(e, f.getExpr());
                }
            }
        }
        return e;
    }

    private static List<DynamicObject> rows(DynamicObject bill, String entry) {
        List<DynamicObject> rows = entry == null ? null : bill.getDynamicObjectCollection(entry);
        return rows == null || rows.isEmpty() ? Collections.singletonList(null) : rows;
    }

    // The entry the paths name (the first one found), or null when they are all header fields.
    // A path that names no field (through entries and references) throws, as the real ORM does.
    private static String entryOf(MainEntityType type, List<String> paths) {
        String entry = null;
        for (String path : paths) {
            String[] parts = path.split("\\.");
            DynamicObjectType cur = type;
            for (int i = 0; i < parts.length; i++) {
                if (i == 0 && !has(type, parts[0])) {
                    for (IDataEntityProperty ip : type.getProperties()) {
                        DynamicProperty e = (DynamicProperty) ip;
                        if (e.isEntry() && has(e.getEntryType(), parts[0])) {
                            cur = e.getEntryType();
                            break;
                        }
                    }
                }
                if (cur == null || !has(cur, parts[i])) {
                    throw new IllegalArgumentException("No field '" + path + "' on '" + type.getName()
                            + "' (add it to metadata/" + (cur == null || type.getAllEntities().get(cur.getName()) == cur ? type : cur).getName() + ".json)");
                }
                DynamicProperty p = cur.getProperty(parts[i]);
                if (entry == null && cur != type && type.getAllEntities().get(cur.getName()) == cur) {
                    entry = cur.getName();
                }
                cur = p == null ? null : p.isEntry() ? p.getEntryType()
                        : p.isRef() ? EntityMetadataCache.getDataEntityType(p.getTypeName()) : null;
            }
        }
        return entry;
    }

    private static boolean has(DynamicObjectType type, String name) {
        DynamicProperty p = type.getProperty(name);
        DynamicProperty ref = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        return p != null || ref != null && ref.isRef();
    }

    // A path's value for one bill (and entry row): a reference at the end gives its id.
    private static Object read(DynamicObject bill, DynamicObject row, String entry, String path) {
        String[] parts = path.split("\\.");
        DynamicObjectType type = bill.getDynamicObjectType();
        DynamicProperty first = type.getProperty(parts[0]);
        DynamicObject o;
        int i = 0;
        if (first != null && first.isEntry() && parts.length > 1) {
            o = parts[0].equals(entry) ? row : null;
            i = 1;
        } else {
            o = first != null || has(type, parts[0]) ? bill : row;
        }
        for (; o != null; i++) {
            Object v = o.getRaw(parts[i]);
            if (i == parts.length - 1) {
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            DynamicProperty p = o.getDynamicObjectType().getProperty(parts[i]);
            if (p == null || !p.isRef() || v == null) {
                return null;
            }
            if (v instanceof Long) {
                if (i + 2 == parts.length && "id".equals(parts[i + 1])) {
                    return v;
                }
                o = table(p.getTypeName()).get(v);
            } else {
                o = (DynamicObject) v;
            }
        }
        return null;
    }

    // ---- BOTP links -----------------------------------------------------------------------------

    // Links whose side (0 = source, 3 = target) is that entity and whose bill/entry ids are among those given (null = any).
    public static synchronized List<Object[]> links(int side, String entity, Long[] billIds, Long[] entryIds) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : LINKS) {
            if (entity.equals(l[side]) && in(l[side + 1], billIds) && in(l[side + 2], entryIds)) {
                out.add(l);
            }
        }
        return out;
    }

    private static boolean in(Object id, Long[] ids) {
        if (ids == null) {
            return true;
        }
        for (Long x : ids) {
            if (Expr.eq(id, x)) {
                return true;
            }
        }
        return false;
    }
}
