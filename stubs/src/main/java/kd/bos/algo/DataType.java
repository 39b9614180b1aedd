// Stand-in for the platform's column data types (the real platform is not here).
package kd.bos.algo;

public enum DataType {
    StringType, LongType, BigDecimalType, AnyType
}
