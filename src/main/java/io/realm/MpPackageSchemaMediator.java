package io.realm;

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
 * Schema module for Package only. Each method matches the exact class and throws via e for any
 * other class, including a non-proxy subclass of Package.
 */
@RealmModule
class MpPackageSchemaMediator extends RealmProxyMediator {

    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Sized for the single model class added below.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<>(1);
        // Package is written fully qualified throughout. There is no import for it, so the simple
        // name Package would resolve to java.lang.Package, which is always implicitly imported.
        modelClasses.add(com.raltaren.android.model.Package.class);
        // Unmodifiable, so getModelClasses hands out a set that callers cannot grow past what the
        // branches handle.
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

        if (clazz.equals(com.raltaren.android.model.Package.class)) {
            // update, cache and flags pass through unchanged. The result of realm.e0().g is cast
            // to PackageColumnInfo, so it must belong to Package.
            return (E) clazz.cast(com_raltaren_android_model_PackageRealmProxy.Y2(realm, (com_raltaren_android_model_PackageRealmProxy.PackageColumnInfo) realm.e0().g(com.raltaren.android.model.Package.class), (com.raltaren.android.model.Package) obj, update, cache, flags));
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        RealmProxyMediator.a(clazz);

        if (clazz.equals(com.raltaren.android.model.Package.class)) {
            return com_raltaren_android_model_PackageRealmProxy.createColumnInfo(schemaInfo);
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public String i(Class<? extends RealmModel> clazz) {
        RealmProxyMediator.a(clazz);

        // Yields the simple name "Package", while updateEmbeddedObject uses the fully qualified
        // name.
        if (clazz.equals(com.raltaren.android.model.Package.class)) {
            return "Package";
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public void j(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Proxies are subclasses of their model class
        Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ?
                (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

        if (clazz.equals(com.raltaren.android.model.Package.class)) {
            com_raltaren_android_model_PackageRealmProxy.c3(realm, (com.raltaren.android.model.Package) object, cache);
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public void k(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Proxies are subclasses of their model class
        Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ?
                (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

        if (clazz.equals(com.raltaren.android.model.Package.class)) {
            com_raltaren_android_model_PackageRealmProxy.d3(realm, (com.raltaren.android.model.Package) object, cache);
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row,
                                                ColumnInfo columnInfo, boolean acceptDefaultValue,
                                                List<String> excludeFields) {
        // The context is set before the proxy is constructed, and a() runs in finally whether
        // construction succeeds or a(clazz) or e throws.
        BaseRealm.RealmObjectContext objectContext = BaseRealm.l.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);

            RealmProxyMediator.a(clazz);

            if (clazz.equals(com.raltaren.android.model.Package.class)) {
                return clazz.cast(new com_raltaren_android_model_PackageRealmProxy());
            } else {
                throw RealmProxyMediator.e(clazz);
            }
        } finally {
            objectContext.a();
        }
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new map is built on each call, so changes by a caller do not affect later calls. Its
        // key must match the class in MODEL_CLASSES.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<>(1);
        map.put(com.raltaren.android.model.Package.class, com_raltaren_android_model_PackageRealmProxy.b3());
        return map;
    }

    @Override
    public boolean transformerApplied() {
        // Constant; does not depend on the class or on any state.
        return true;
    }

    @Override
    public <E extends RealmModel> void updateEmbeddedObject(Realm realm, E unmanagedObject,
                                                            E managedObject, Map<RealmModel, RealmObjectProxy> cache,
                                                            Set<ImportFlag> flags) {
        // No proxy check here, so managedObject is expected to be a proxy. Package is not
        // embedded, so both branches throw and this never returns normally.
        Class clazz = managedObject.getClass().getSuperclass();
        if (clazz.equals(com.raltaren.android.model.Package.class)) {
            throw RealmProxyMediator.g("com.raltaren.android.model.Package");
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public <E extends RealmModel> boolean isEmbedded(Class<E> clazz) {
        // An unknown class throws instead of returning false.
        if (clazz.equals(com.raltaren.android.model.Package.class)) {
            return false;
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }
}
