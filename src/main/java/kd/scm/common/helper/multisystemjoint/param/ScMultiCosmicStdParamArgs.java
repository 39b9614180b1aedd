/*
 * Holds the cloud, app, service and method of a platform service call, plus the map passed as its
 * argument. The manual scene path fills these fields from the scene row, and executeHandle reads
 * all five and passes them to invokeBizService.
 */
package kd.scm.common.helper.multisystemjoint.param;

import java.util.Map;

/**
 * 标准版微服务请求参数：cloudId/appId/serviceName.methodName(paramMap)
 */
public class ScMultiCosmicStdParamArgs extends ScMultiParamArgs {

    /**
     * Serializable through the base class; if the request is serialized, paramMap and its values
     * must be serializable too.
     */
    private static final long serialVersionUID = 1L;

    private String cloudId;

    private String appId;

    private String serviceName;

    private String methodName;

    /**
     * Passed to the service as is, without copying; the manual path keeps its rows under "data".
     */
    private Map<String, Object> paramMap;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
