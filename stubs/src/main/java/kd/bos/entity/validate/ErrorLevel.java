// Stand-in of the host platform API: level of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel { Error }
