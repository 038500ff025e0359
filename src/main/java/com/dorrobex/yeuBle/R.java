package com.dorrobex.yeuBle;

public final class R {
}
