package de.cydaria.bioinf.scheduler.java;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Started by the bash script of a JavaJob. Loads the serialized callable, runs it and writes its result to result.file.
 */
public class Runner {
    public static void main(String[] args) throws Exception {
        try {
        String callableFile = args[0];
        ObjectInputStream input = new ObjectInputStream(new FileInputStream(callableFile));
        Callable<Serializable> callable = (Callable<Serializable>) input.readObject();
        input.close();
        Serializable result = callable.call();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("result.file"));
        out.writeObject(result);
        out.close();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }
}
