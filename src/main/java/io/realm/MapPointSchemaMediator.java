package io.realm;

import app.map.TrailPoint;

import io.realm.annotations.RealmModule;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schema module for TrailPoint only. Every dispatch method matches the exact class and throws via
 * e for anything else, so a class left out of one branch fails only at runtime, when that path is
 * hit.
 */
@RealmModule
class MapPointSchemaMediator extends RealmProxyMediator {

    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Sized for the single model class added below.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<>(1);
        modelClasses.add(TrailPoint.class);
        // Wrapped unmodifiable so callers of getModelClasses cannot add classes that no dispatch
        // branch below handles.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Proxies are subclasses of their model class
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy) ?
                (Class<E>) obj.getClass().getSuperclass() : (Class<E>) obj.getClass();

        // equals matches the exact class, so a plain subclass of TrailPoint that is not a proxy
        // reaches the else branch and throws. The result of realm.e0().g is cast to the proxy's
        // column info type.
        if (clazz.equals(TrailPoint.class)) {
            return (E) clazz.cast(com_raltaren_android_map_TrailPointRealmProxy.L2(realm, (com_raltaren_android_map_TrailPointRealmProxy.TrailPointColumnInfo) realm.e0().g(TrailPoint.class), (TrailPoint) obj, update, cache, flags));
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        RealmProxyMediator.a(clazz);

        if (clazz.equals(TrailPoint.class)) {
            return com_raltaren_android_map_TrailPointRealmProxy.createColumnInfo(schemaInfo);
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public String i(Class<? extends RealmModel> clazz) {
        RealmProxyMediator.a(clazz);

        // Returns the simple name "TrailPoint", not a qualified one.
        if (clazz.equals(TrailPoint.class)) {
            return "TrailPoint";
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public void j(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Proxies are subclasses of their model class
        Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ?
                (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

        if (clazz.equals(TrailPoint.class)) {
            com_raltaren_android_map_TrailPointRealmProxy.P2(realm, (TrailPoint) object, cache);
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public void k(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Proxies are subclasses of their model class
        Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ?
                (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

        if (clazz.equals(TrailPoint.class)) {
            com_raltaren_android_map_TrailPointRealmProxy.Q2(realm, (TrailPoint) object, cache);
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row,
                                                ColumnInfo columnInfo, boolean acceptDefaultValue,
                                                List<String> excludeFields) {
        // The context is set before the proxy is constructed. The finally block calls a() on the
        // same context even when a(clazz) or e throws.
        BaseRealm.RealmObjectContext objectContext = BaseRealm.l.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);

            RealmProxyMediator.a(clazz);

            if (clazz.equals(TrailPoint.class)) {
                return clazz.cast(new com_raltaren_android_map_TrailPointRealmProxy());
            } else {
                throw RealmProxyMediator.e(clazz);
            }
        } finally {
            objectContext.a();
        }
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new map is built on each call, keyed by the same class as MODEL_CLASSES.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<>(1);
        map.put(TrailPoint.class, com_raltaren_android_map_TrailPointRealmProxy.O2());
        return map;
    }

    @Override
    public boolean transformerApplied() {
        return true;
    }

    @Override
    public <E extends RealmModel> void updateEmbeddedObject(Realm realm, E unmanagedObject,
                                                            E managedObject, Map<RealmModel, RealmObjectProxy> cache,
                                                            Set<ImportFlag> flags) {
        // getSuperclass is taken without the proxy check used in copyOrUpdate, so managedObject is
        // expected to be a proxy. TrailPoint is not embedded, so both branches throw and the
        // method never returns normally.
        Class clazz = managedObject.getClass().getSuperclass();
        if (clazz.equals(TrailPoint.class)) {
            throw RealmProxyMediator.g("com.raltaren.android.map.TrailPoint");
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public <E extends RealmModel> boolean isEmbedded(Class<E> clazz) {
        // An unknown class throws here rather than getting false.
        if (clazz.equals(TrailPoint.class)) {
            return false;
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }
}
