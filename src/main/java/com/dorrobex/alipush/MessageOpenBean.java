/*
 * An ORMLite table message_open with MessageBean's columns; ORMLite uses the empty constructor to
 * build rows when reading.
 */
package com.dorrobex.alipush;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 缓存的已打开消息：未设置通知打开回调时打开的通知
 */
@DatabaseTable(tableName = "message_open")
public class MessageOpenBean extends MessageBean {

    public MessageOpenBean() {
    }

    public MessageOpenBean(String messageid, String content) {
        super(messageid, content);
    }
}
