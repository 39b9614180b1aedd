/*
 * Runs a multi-system joint scene: it reads the scene row by number, builds a request and
 * dispatches it with DispatchServiceHelper.invokeBizService, wrapping the reply in
 * MultiDataHandleResult. The manual path builds the request from the given bills and the scene's
 * field list. The plug-in path creates the scene's plug-in class and lets it build the request.
 * Both paths go through getScene, which throws when no scene matches, and through executeHandle,
 * which only accepts ScMultiCosmicStdParamArgs.
 */
package kd.scm.common.helper.multisystemjoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;

/**
 * 多系统对接场景执行：场景配置见 scp_multijointscene
 */
public final class ScMultiDataHandleServiceHelper {

    private static final String SCENE_ENTITY = "scp_multijointscene";

    /**
     * Runs a manual scene keyed by id, each bill's jointdatachannelid copied into its row.
     */
    public static MultiDataHandleResult executeManualSceneHandle(String sceneNumber, List<DynamicObject> bills,
            Map<String, String> customParams) {
        return executeManualSceneHandle(sceneNumber, bills, "id", "jointdatachannelid", customParams);
    }

    /**
     * Sends one row per bill (key field, channel field and the scene's fields, references as ids) under "data",
     * with the custom params, to the scene's service; the reply is the service's answer as JSON text.
     */
    public static MultiDataHandleResult executeManualSceneHandle(String sceneNumber, List<DynamicObject> bills,
            String keyField, String jointChannelField, Map<String, String> customParams) {
        // Throws KDBizException when the number matches no scene.
        DynamicObject scene = getScene(sceneNumber);
        // The LinkedHashSet keeps the key and channel fields first and drops repeats: key "id",
        // channel "jointdatachannelid" and scene fields "billno, supplier,,billno" give id,
        // jointdatachannelid, billno, supplier.
        Set<String> fields = new LinkedHashSet<>();
        fields.add(keyField);
        fields.add(jointChannelField);
        for (String field : scene.getString("fields").split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            Map<String, Object> row = new HashMap<>(fields.size());
            for (String field : fields) {
                // Fields the bill's type lacks are skipped silently, so rows can carry different
                // keys.
                if (bill.getDynamicObjectType().getProperty(field) != null) {
                    Object value = bill.get(field);
                    // Reference fields are replaced by their primary key, so the row holds only
                    // plain values.
                    row.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            rows.add(row);
        }
        // Copies the custom params, so the caller's map is left unchanged; the map must not be
        // null, and a custom "data" entry is overwritten.
        Map<String, Object> paramMap = new HashMap<>(customParams);
        paramMap.put("data", rows);
        ScMultiCosmicStdParamArgs args = new ScMultiCosmicStdParamArgs();
        args.setCloudId(scene.getString("cloudid"));
        args.setAppId(scene.getString("appid"));
        args.setServiceName(scene.getString("servicename"));
        args.setMethodName(scene.getString("methodname"));
        args.setParamMap(paramMap);
        // GATHERMAP: the whole map is handed over as one argument.
        args.setParamType(MServiceParamType.GATHERMAP);
        return executeHandle(args);
    }

    /**
     * Runs a scene through its parameter plug-in for the bills that fired it; null when the plug-in builds no request.
     */
    public static MultiDataHandleResult executeSceneHandle(String sceneNumber, Long[] pkIds) {
        DynamicObject scene = getScene(sceneNumber);
        AbstractLinkEntityCustomParamPlugin plugin;
        try {
            // The class needs a public no-argument constructor; a class that does not extend the
            // plug-in base fails with a ClassCastException, which this catch does not handle.
            plugin = (AbstractLinkEntityCustomParamPlugin) Class.forName(scene.getString("plugin")).newInstance();
        } catch (ReflectiveOperationException e) {
            // Only the reflection error's message is kept.
            throw new KDBizException(e.getMessage());
        }
        ScMultiParamArgs args = plugin.assembleParam(scene, pkIds);
        // A null request skips dispatch and yields null instead of a result.
        return args == null ? null : executeHandle(args);
    }

    /**
     * Sends a built request to its service and keeps the request with the reply.
     */
    public static MultiDataHandleResult executeHandle(ScMultiParamArgs args) {
        // Requests of any other subclass fail here with a ClassCastException.
        ScMultiCosmicStdParamArgs stdArgs = (ScMultiCosmicStdParamArgs) args;
        Object reply = DispatchServiceHelper.invokeBizService(stdArgs.getCloudId(), stdArgs.getAppId(),
                stdArgs.getServiceName(), stdArgs.getMethodName(), stdArgs.getParamMap());
        // A String reply is kept as is, a null reply stays null, and any other reply is serialized
        // to JSON text.
        String message = reply == null || reply instanceof String ? (String) reply : SerializationUtils.toJsonString(reply);
        return new MultiDataHandleResult(message, args);
    }

    private static DynamicObject getScene(String sceneNumber) {
        // Also selects the plug-in settings (entity, linkentity, value and link properties), so
        // both paths share this one query.
        DynamicObject scene = QueryServiceHelper.queryOne(SCENE_ENTITY,
                "cloudid,appid,servicename,methodname,fields,plugin,entity,linkentity,valueproperty,valueoptions,linkproperty",
                new QFilter[] { new QFilter("number", "=", sceneNumber) });
        if (scene == null) {
            throw new KDBizException("multi-system joint scene not found: " + sceneNumber);
        }
        return scene;
    }
}
