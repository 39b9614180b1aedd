// Stand-in for the platform login module's JSON helper; hands on to Jackson (the real platform is not here).
package kd.bos.login.actions;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }
}
