// Stand-in for the host platform (not product code): how serious a validation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
