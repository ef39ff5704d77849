package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.input.CollectionInput;

/** Host stand-in (Kingdee Cosmic platform): makes in-memory DataSets from inputs. */
public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            rows.addAll(((CollectionInput) in).getRows());
        }
        return new DataSet(inputs[0].getRowMeta(), rows);
    }
}
