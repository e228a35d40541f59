package org.brivevan.attachecase;

/**
 * 暗号化ファイルに関する定数の目印となるインターフェース
 */
public interface AttacheCaseConstant {
}
