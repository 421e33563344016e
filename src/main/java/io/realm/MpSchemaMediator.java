package io.realm;

import com.raltaren.android.model.AccessNote;
import com.raltaren.android.model.Area;
import com.raltaren.android.model.Comment;
import com.raltaren.android.model.Image;
import com.raltaren.android.model.MpUser;
import com.raltaren.android.model.PackageRef;
import com.raltaren.android.model.Route;
import com.raltaren.android.model.Tick;
import com.raltaren.android.model.Trail;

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
 * Schema module for nine model classes. Each class must appear in MODEL_CLASSES, in every else-if
 * chain below and in getExpectedObjectSchemaInfoMap. A class missing from one chain throws via e
 * only when that path is reached, so the lists have to be changed together.
 */
@RealmModule
class MpSchemaMediator extends RealmProxyMediator {

    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Capacity 9 matches the nine classes added below.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<>(9);
        modelClasses.add(Image.class);
        modelClasses.add(Comment.class);
        modelClasses.add(Trail.class);
        modelClasses.add(PackageRef.class);
        modelClasses.add(Tick.class);
        modelClasses.add(AccessNote.class);
        modelClasses.add(MpUser.class);
        modelClasses.add(Route.class);
        modelClasses.add(Area.class);
        // Unmodifiable, so getModelClasses cannot be used to add a class that the chains do not
        // handle.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update,
                                                 Map<RealmModel, RealmObjectProxy> cache,
                                                 Set<ImportFlag> flags) {
        // Proxies are subclasses of their model class
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy) ?
                (Class<E>) obj.getClass().getSuperclass() : (Class<E>) obj.getClass();

        // Each test is an exact class match and a class equals only itself, so at most one branch
        // matches and branch order does not change the result. A non-proxy subclass of a model
        // class matches none of them and throws. The result of realm.e0().g is cast to the
        // matching proxy's column info type.
        if (clazz.equals(Image.class)) {
            return (E) clazz.cast(com_raltaren_android_model_ImageRealmProxy.g3(realm, (com_raltaren_android_model_ImageRealmProxy.ImageColumnInfo) realm.e0().g(Image.class), (Image) obj, update, cache, flags));
        } else if (clazz.equals(Comment.class)) {
            return (E) clazz.cast(com_raltaren_android_model_CommentRealmProxy.U2(realm, (com_raltaren_android_model_CommentRealmProxy.CommentColumnInfo) realm.e0().g(Comment.class), (Comment) obj, update, cache, flags));
        } else if (clazz.equals(Trail.class)) {
            return (E) clazz.cast(com_raltaren_android_model_TrailRealmProxy.k3(realm, (com_raltaren_android_model_TrailRealmProxy.TrailColumnInfo) realm.e0().g(Trail.class), (Trail) obj, update, cache, flags));
        } else if (clazz.equals(PackageRef.class)) {
            return (E) clazz.cast(com_raltaren_android_model_PackageRefRealmProxy.H2(realm, (com_raltaren_android_model_PackageRefRealmProxy.PackageRefColumnInfo) realm.e0().g(PackageRef.class), (PackageRef) obj, update, cache, flags));
        } else if (clazz.equals(Tick.class)) {
            return (E) clazz.cast(com_raltaren_android_model_TickRealmProxy.e3(realm, (com_raltaren_android_model_TickRealmProxy.TickColumnInfo) realm.e0().g(Tick.class), (Tick) obj, update, cache, flags));
        } else if (clazz.equals(AccessNote.class)) {
            return (E) clazz.cast(com_raltaren_android_model_AccessNoteRealmProxy.N2(realm, (com_raltaren_android_model_AccessNoteRealmProxy.AccessNoteColumnInfo) realm.e0().g(AccessNote.class), (AccessNote) obj, update, cache, flags));
        } else if (clazz.equals(MpUser.class)) {
            return (E) clazz.cast(com_raltaren_android_model_MpUserRealmProxy.N2(realm, (com_raltaren_android_model_MpUserRealmProxy.MpUserColumnInfo) realm.e0().g(MpUser.class), (MpUser) obj, update, cache, flags));
        } else if (clazz.equals(Route.class)) {
            return (E) clazz.cast(com_raltaren_android_model_RouteRealmProxy.T3(realm, (com_raltaren_android_model_RouteRealmProxy.RouteColumnInfo) realm.e0().g(Route.class), (Route) obj, update, cache, flags));
        } else if (clazz.equals(Area.class)) {
            return (E) clazz.cast(com_raltaren_android_model_AreaRealmProxy.z4(realm, (com_raltaren_android_model_AreaRealmProxy.AreaColumnInfo) realm.e0().g(Area.class), (Area) obj, update, cache, flags));
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // a(clazz) runs before any branch, so it applies to all nine classes alike.
        RealmProxyMediator.a(clazz);

        if (clazz.equals(Image.class)) {
            return com_raltaren_android_model_ImageRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Comment.class)) {
            return com_raltaren_android_model_CommentRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Trail.class)) {
            return com_raltaren_android_model_TrailRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(PackageRef.class)) {
            return com_raltaren_android_model_PackageRefRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Tick.class)) {
            return com_raltaren_android_model_TickRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(AccessNote.class)) {
            return com_raltaren_android_model_AccessNoteRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(MpUser.class)) {
            return com_raltaren_android_model_MpUserRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Route.class)) {
            return com_raltaren_android_model_RouteRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(Area.class)) {
            return com_raltaren_android_model_AreaRealmProxy.createColumnInfo(schemaInfo);
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public String i(Class<? extends RealmModel> clazz) {
        RealmProxyMediator.a(clazz);

        // Schema names are the simple class names, for example "MpUser" for MpUser, whereas
        // updateEmbeddedObject passes fully qualified names.
        if (clazz.equals(Image.class)) {
            return "Image";
        } else if (clazz.equals(Comment.class)) {
            return "Comment";
        } else if (clazz.equals(Trail.class)) {
            return "Trail";
        } else if (clazz.equals(PackageRef.class)) {
            return "PackageRef";
        } else if (clazz.equals(Tick.class)) {
            return "Tick";
        } else if (clazz.equals(AccessNote.class)) {
            return "AccessNote";
        } else if (clazz.equals(MpUser.class)) {
            return "MpUser";
        } else if (clazz.equals(Route.class)) {
            return "Route";
        } else if (clazz.equals(Area.class)) {
            return "Area";
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public void j(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Proxies are subclasses of their model class
        Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ?
                (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

        // Dispatches to the matching proxy's static method, passing the same cache map through.
        // object must be one of the nine classes or a proxy of one.
        if (clazz.equals(Image.class)) {
            com_raltaren_android_model_ImageRealmProxy.k3(realm, (Image) object, cache);
        } else if (clazz.equals(Comment.class)) {
            com_raltaren_android_model_CommentRealmProxy.Y2(realm, (Comment) object, cache);
        } else if (clazz.equals(Trail.class)) {
            com_raltaren_android_model_TrailRealmProxy.o3(realm, (Trail) object, cache);
        } else if (clazz.equals(PackageRef.class)) {
            com_raltaren_android_model_PackageRefRealmProxy.L2(realm, (PackageRef) object, cache);
        } else if (clazz.equals(Tick.class)) {
            com_raltaren_android_model_TickRealmProxy.i3(realm, (Tick) object, cache);
        } else if (clazz.equals(AccessNote.class)) {
            com_raltaren_android_model_AccessNoteRealmProxy.R2(realm, (AccessNote) object, cache);
        } else if (clazz.equals(MpUser.class)) {
            com_raltaren_android_model_MpUserRealmProxy.R2(realm, (MpUser) object, cache);
        } else if (clazz.equals(Route.class)) {
            com_raltaren_android_model_RouteRealmProxy.X3(realm, (Route) object, cache);
        } else if (clazz.equals(Area.class)) {
            com_raltaren_android_model_AreaRealmProxy.D4(realm, (Area) object, cache);
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public void k(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Proxies are subclasses of their model class
        Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ?
                (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

        // Same dispatch shape as j, with each class routed to a different static method on the
        // same proxy.
        if (clazz.equals(Image.class)) {
            com_raltaren_android_model_ImageRealmProxy.l3(realm, (Image) object, cache);
        } else if (clazz.equals(Comment.class)) {
            com_raltaren_android_model_CommentRealmProxy.Z2(realm, (Comment) object, cache);
        } else if (clazz.equals(Trail.class)) {
            com_raltaren_android_model_TrailRealmProxy.p3(realm, (Trail) object, cache);
        } else if (clazz.equals(PackageRef.class)) {
            com_raltaren_android_model_PackageRefRealmProxy.M2(realm, (PackageRef) object, cache);
        } else if (clazz.equals(Tick.class)) {
            com_raltaren_android_model_TickRealmProxy.j3(realm, (Tick) object, cache);
        } else if (clazz.equals(AccessNote.class)) {
            com_raltaren_android_model_AccessNoteRealmProxy.S2(realm, (AccessNote) object, cache);
        } else if (clazz.equals(MpUser.class)) {
            com_raltaren_android_model_MpUserRealmProxy.S2(realm, (MpUser) object, cache);
        } else if (clazz.equals(Route.class)) {
            com_raltaren_android_model_RouteRealmProxy.Y3(realm, (Route) object, cache);
        } else if (clazz.equals(Area.class)) {
            com_raltaren_android_model_AreaRealmProxy.E4(realm, (Area) object, cache);
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row,
                                                ColumnInfo columnInfo, boolean acceptDefaultValue,
                                                List<String> excludeFields) {
        // The context is set before any proxy is constructed. a() runs in finally on every path,
        // including when a(clazz) throws or no branch matches.
        BaseRealm.RealmObjectContext objectContext = BaseRealm.l.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);

            RealmProxyMediator.a(clazz);

            if (clazz.equals(Image.class)) {
                return clazz.cast(new com_raltaren_android_model_ImageRealmProxy());
            } else if (clazz.equals(Comment.class)) {
                return clazz.cast(new com_raltaren_android_model_CommentRealmProxy());
            } else if (clazz.equals(Trail.class)) {
                return clazz.cast(new com_raltaren_android_model_TrailRealmProxy());
            } else if (clazz.equals(PackageRef.class)) {
                return clazz.cast(new com_raltaren_android_model_PackageRefRealmProxy());
            } else if (clazz.equals(Tick.class)) {
                return clazz.cast(new com_raltaren_android_model_TickRealmProxy());
            } else if (clazz.equals(AccessNote.class)) {
                return clazz.cast(new com_raltaren_android_model_AccessNoteRealmProxy());
            } else if (clazz.equals(MpUser.class)) {
                return clazz.cast(new com_raltaren_android_model_MpUserRealmProxy());
            } else if (clazz.equals(Route.class)) {
                return clazz.cast(new com_raltaren_android_model_RouteRealmProxy());
            } else if (clazz.equals(Area.class)) {
                return clazz.cast(new com_raltaren_android_model_AreaRealmProxy());
            } else {
                throw RealmProxyMediator.e(clazz);
            }
        } finally {
            objectContext.a();
        }
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new map on each call, sized for the nine classes. Its keys must match MODEL_CLASSES
        // one for one.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<>(9);
        map.put(Image.class, com_raltaren_android_model_ImageRealmProxy.j3());
        map.put(Comment.class, com_raltaren_android_model_CommentRealmProxy.X2());
        map.put(Trail.class, com_raltaren_android_model_TrailRealmProxy.n3());
        map.put(PackageRef.class, com_raltaren_android_model_PackageRefRealmProxy.K2());
        map.put(Tick.class, com_raltaren_android_model_TickRealmProxy.h3());
        map.put(AccessNote.class, com_raltaren_android_model_AccessNoteRealmProxy.Q2());
        map.put(MpUser.class, com_raltaren_android_model_MpUserRealmProxy.Q2());
        map.put(Route.class, com_raltaren_android_model_RouteRealmProxy.W3());
        map.put(Area.class, com_raltaren_android_model_AreaRealmProxy.C4());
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
        // expected to be a proxy. None of the nine classes is embedded, so every branch throws and
        // this method never returns normally.
        Class clazz = managedObject.getClass().getSuperclass();
        if (clazz.equals(Image.class)) {
            throw RealmProxyMediator.g("com.raltaren.android.model.Image");
        } else if (clazz.equals(Comment.class)) {
            throw RealmProxyMediator.g("com.raltaren.android.model.Comment");
        } else if (clazz.equals(Trail.class)) {
            throw RealmProxyMediator.g("com.raltaren.android.model.Trail");
        } else if (clazz.equals(PackageRef.class)) {
            throw RealmProxyMediator.g("com.raltaren.android.model.PackageRef");
        } else if (clazz.equals(Tick.class)) {
            throw RealmProxyMediator.g("com.raltaren.android.model.Tick");
        } else if (clazz.equals(AccessNote.class)) {
            throw RealmProxyMediator.g("com.raltaren.android.model.AccessNote");
        } else if (clazz.equals(MpUser.class)) {
            throw RealmProxyMediator.g("com.raltaren.android.model.MpUser");
        } else if (clazz.equals(Route.class)) {
            throw RealmProxyMediator.g("com.raltaren.android.model.Route");
        } else if (clazz.equals(Area.class)) {
            throw RealmProxyMediator.g("com.raltaren.android.model.Area");
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }

    @Override
    public <E extends RealmModel> boolean isEmbedded(Class<E> clazz) {
        // Returns false for each of the nine classes. An unknown class throws rather than being
        // reported as not embedded.
        if (clazz.equals(Image.class)) {
            return false;
        } else if (clazz.equals(Comment.class)) {
            return false;
        } else if (clazz.equals(Trail.class)) {
            return false;
        } else if (clazz.equals(PackageRef.class)) {
            return false;
        } else if (clazz.equals(Tick.class)) {
            return false;
        } else if (clazz.equals(AccessNote.class)) {
            return false;
        } else if (clazz.equals(MpUser.class)) {
            return false;
        } else if (clazz.equals(Route.class)) {
            return false;
        } else if (clazz.equals(Area.class)) {
            return false;
        } else {
            throw RealmProxyMediator.e(clazz);
        }
    }
}
