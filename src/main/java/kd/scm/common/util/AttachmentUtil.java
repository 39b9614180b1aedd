/*
 * Helps copy attachments to a bill: getUrl finds a stored attachment's address by uid, getFile
 * opens its content, uploadFile stores it under a path built from the new uid and name, and
 * createAttachmentData builds an unsaved bos_attachment row bound to the bill.
 * createAttachmentData takes url from the map, so the address uploadFile returns must be put under
 * "url" first for the row to point at the new file.
 */
package kd.scm.common.util;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 附件：取源附件地址与文件，重新上传，生成单据附件数据
 */
public class AttachmentUtil {

    /**
     * 附件（uid）的文件地址，无则 null
     */
    public static String getUrl(String attId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_attachment", "url",
                new QFilter[] { new QFilter("uid", "=", attId) });
        return row == null ? null : row.getString("url");
    }

    public static InputStream getFile(String url) {
        return FileService.getInputStream(url);
    }

    /**
     * 以新 uid 上传，返回新地址
     */
    public static String uploadFile(InputStream in, Map<String, Object> attach) {
        // Example path: uid "u1" and name "a.pdf" give "/attachment/u1/a.pdf".
        return FileService.upload("/attachment/" + attach.get("uid") + "/" + attach.get("name"), in);
    }

    /**
     * 绑定到单据的附件数据（未保存）
     */
    public static DynamicObject createAttachmentData(DynamicObject bill, Map<String, Object> attach) {
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        att.set("uid", attach.get("uid"));
        att.set("name", attach.get("name"));
        att.set("url", attach.get("url"));
        // Binds by the bill's entity name and its primary key as text, so the bill must already
        // have its key.
        att.set("entitynum", bill.getDataEntityType().getName());
        att.set("billpkid", String.valueOf(bill.getPkValue()));
        // Stamped with the current time when the row is created, not when it is saved.
        att.set("createtime", new Date());
        return att;
    }
}
