package com.ot.common.utils;

/**
 * DataRecordActivity calls ExcelUtil under this name.
 */
public class ExcelUtils extends ExcelUtil {
}
