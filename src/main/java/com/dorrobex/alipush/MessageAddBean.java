/*
 * An ORMLite table message_add with MessageBean's columns; ORMLite uses the empty constructor to
 * build rows when reading.
 */
package com.dorrobex.alipush;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 缓存的新增消息：未设置通知回调时收到的通知
 */
@DatabaseTable(tableName = "message_add")
public class MessageAddBean extends MessageBean {

    public MessageAddBean() {
    }

    public MessageAddBean(String messageid, String content) {
        super(messageid, content);
    }
}
