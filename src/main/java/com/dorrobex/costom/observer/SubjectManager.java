/*
 * A lazily created process-wide Observable. sendMsg marks it changed before notifying, so every
 * call reaches all current observers with the message.
 */
package com.dorrobex.costom.observer;

import java.util.Observable;

/**
 * 金额消息的被观察者：推送附加参数中的amount转发给所有观察者
 */
public class SubjectManager extends Observable {

    private static SubjectManager instance;

    public static synchronized SubjectManager getInstance() {
        if (instance == null) {
            instance = new SubjectManager();
        }
        return instance;
    }

    private SubjectManager() {
    }

    public void sendMsg(String msg) {
        // Observable.notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers(msg);
    }
}
