package kd.bos.algo;

/** Host stand-in (Kingdee Cosmic platform): the type of a DataSet field. */
public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
