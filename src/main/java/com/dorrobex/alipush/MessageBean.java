/*
 * An ORMLite entity with a generated id, the message id and the callback JSON text. The table is
 * message here, and the three subclasses reuse these columns for their own tables.
 */
package com.dorrobex.alipush;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 缓存的推送消息：未设置消息回调时收到的消息
 */
@DatabaseTable(tableName = "message")
public class MessageBean {

    /**
     * Filled in by the database on insert, so it stays 0 on newly constructed objects.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String messageid;
    /**
     * 回调的JSON文本
     */
    @DatabaseField
    private String content;

    public MessageBean() {
    }

    public MessageBean(String messageid, String content) {
        this.messageid = messageid;
        this.content = content;
    }

    public String getMessageid() {
        return messageid;
    }

    public String getContent() {
        return content;
    }
}
