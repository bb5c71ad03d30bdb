/*
 * Runs a single class or source file given on the command line: it works out the class's fully
 * qualified name, derives workspace directories and nearby jar files, hands them to a custom
 * loader, defines the class from the file and calls the first static main it finds. Data flows
 * from the file through getClassNameFromFile and walk into the loader, then into the chosen main
 * together with the remaining arguments. The result of launch is a status: 1 for setup or loading
 * failures, -1 when invoking main fails, and otherwise main's numeric result or 0.
 */
package ai.misc.jni.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.tools.JavaFileObject;

/**
 * Class launcher for running java classes from command line
 */
public class Launcher {

    /**
     * Retrieve a list of all files by walking file system from base to specified levels deep
     */
    static List<File> walk(final File base, int levels) {

        // Pre-order depth-first: base comes first, then each entry's subtree with one level less,
        // so levels 0 gives just base and walk(dir, 2) reaches the entries of its subdirectories;
        // a null listing, as on an I/O error, is skipped.
        LinkedList<File> files = new LinkedList<>();
        if (base != null) {
            files.add(base);
            if (levels > 0) {
                if (base.isDirectory()) {
                    final File[] list = base.listFiles();
                    if (list != null) {
                        for (final File f : list) {
                            if (!".".equals(f.getName()) && !"..".equals(f.getName())) {
                                files.addAll(walk(f, levels - 1));
                            }
                        }
                    }
                }
            }
        }
        return files;
    }

    static String getClassNameFromFile(MyClassLoader loader, File file) {
        // Chooses by lower-cased extension; a .class read error prints the trace and returns null,
        // which launch reports as a failed name lookup.
        if (file.getName().toLowerCase().endsWith(".class")) {
            try (FileInputStream fis = new FileInputStream(file)) {
                return loader.getClassNameFromStream(fis);
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        } if (file.getName().toLowerCase().endsWith(".java")) {
            try {
                // The source is wrapped with the bare file name, not a class name, as its name.
                return loader.getPublicClassInSource(new JavaFileObject_Url(file.toURI().toURL(), JavaFileObject.Kind.SOURCE, file.getName()));
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            // Any other extension throws; launch catches it and returns 1.
            throw new IllegalStateException("Undefined java file extension: " + file.getName());
        }
    }

    public static void main(String[] args) {
        int status = launch(args);
        if (status != 0) {
            System.exit(status);
        }
    }

    public static int launch(String[] args) {

        MyClassLoader loader = new MyClassLoader(Launcher.class.getClassLoader());

        // Copied into a mutable list so the first element, the file path, can be removed and the
        // rest passed to main.
        LinkedList<String> argList = new LinkedList<String>(Arrays.asList(args));

        if (argList.isEmpty()) {
            System.err.println("Provide class to launch as argument");
            return 1;
        }

        String pathName = argList.removeFirst();
        File classFile = new File(pathName).getAbsoluteFile();

        if (!classFile.exists() || !classFile.isFile()) {
            System.err.println("Class file  " + classFile + " not found");
            return 1;
        }

        Set<File> workspace = new HashSet<File>();
        Set<File> classpath = new HashSet<File>();

        File packageDir = classFile.getParentFile();

        String className = null;

        try {
            className = getClassNameFromFile(loader, classFile);
        } catch (Exception | ClassFormatError ex) {
            // Any exception here, or a class file with an unknown constant, ends with status 1 and no message.
            return 1;
        }
        if (className != null) {
            if (packageDir != null) {
                workspace.add(packageDir);

                // walk up one directory per package segment to find the package root
                File root = packageDir;
                // Example: /src/com/acme/Tool.class named com.acme.Tool climbs past acme and com,
                // giving root /src; names compare case-insensitively, any mismatch drops the root,
                // and a class without a package leaves root as packageDir, which the set holds only
                // once.
                String[] parts = className.split("\\.");
                for (int i = parts.length - 2; i >= 0; i--) {
                    if (root.getName().equalsIgnoreCase(parts[i])) {
                        root = root.getParentFile();
                    } else {
                        root = null;
                        break;
                    }
                }
                if (root != null) {
                    workspace.add(root); // add default workspace
                }
            }

            for (File ws : workspace) {
                // Jar files up to two levels below each workspace directory join the classpath;
                // the suffix check is case-sensitive.
                List<File> fl = walk(ws, 2);
                for (File f : fl) {
                    if (f.isFile() && f.getName().endsWith(".jar")) {
                        classpath.add(f);
                    }
                }
            }

            loader.setWorkspace(workspace, classpath);

            Class clz = null;
            try {

                JavaFileObject_Url fo = null;
                try {
                    if (classFile.getName().toLowerCase().endsWith(".class")) {
                        fo = new JavaFileObject_Url(classFile.toURI().toURL(), JavaFileObject.Kind.CLASS, className);
                    } else if (classFile.getName().toLowerCase().endsWith(".java")) {
                        fo = new JavaFileObject_Url(classFile.toURI().toURL(), JavaFileObject.Kind.SOURCE, className);
                    } else {
                        throw new ClassNotFoundException("Unknown file extension: " + classFile.getName());
                    }
                } catch (MalformedURLException ex) {
                    throw new RuntimeException(ex);
                }

                clz = loader.defineClass(fo);
                if (clz == null) {
                    throw new ClassNotFoundException();
                }
            } catch (ClassNotFoundException ex) {
                System.err.println("Failed loading class from " + className);
                System.err.println(ex.getMessage());
                if (ex.getCause() != null) {
                    System.err.print("Cause: ");
                    ex.getCause().printStackTrace();
                }
                return 1;
            }

            Method main = null;
            try {
                // Tries (String, String[]), (String, List), (String[]), (List) and then no
                // parameters, moving on while nothing is found or the found method is not static;
                // getMethod only sees public methods.
                main = clz.getMethod("main", String.class, String[].class);
            } catch (NoSuchMethodException ex) {
            }
            if (main == null || !Modifier.isStatic(main.getModifiers())) {
                try {
                    main = clz.getMethod("main", String.class, List.class);
                } catch (NoSuchMethodException ex) {
                }
            }
            if (main == null || !Modifier.isStatic(main.getModifiers())) {
                try {
                    main = clz.getMethod("main", String[].class);
                } catch (NoSuchMethodException ex) {
                }
            }
            if (main == null || !Modifier.isStatic(main.getModifiers())) {
                try {
                    main = clz.getMethod("main", List.class);
                } catch (NoSuchMethodException ex) {
                }
            }
            if (main == null || !Modifier.isStatic(main.getModifiers())) {
                try {
                    main = clz.getMethod("main");
                } catch (NoSuchMethodException ex) {
                }
            }

            if (main == null || !Modifier.isStatic(main.getModifiers())) {
                System.err.println("Method main is not found or is not static");
                return 1;
            }

            try {
                Object retValue = null;
                // Arguments follow the parameter count: two-parameter forms get the path as typed
                // plus the remaining arguments, and one-parameter forms get only the remaining
                // arguments, as an array or as the list itself.
                if (0 == main.getParameterCount()) {
                    retValue = main.invoke(null);
                } else {
                    if (1 == main.getParameterCount()) {
                        var pc = main.getParameterTypes()[0];
                        if (String[].class.equals(pc)) {
                            String[] sa = argList.toArray(new String[argList.size()]);
                            // The cast passes the array as the single argument instead of
                            // spreading it as varargs.
                            retValue = main.invoke(null, (Object)sa);
                        } else {
                            retValue = main.invoke(null, argList);
                        }
                    } else {
                        var pc = main.getParameterTypes()[1];
                        if (String[].class.equals(pc)) {
                            String[] sa = argList.toArray(new String[argList.size()]);
                            retValue = main.invoke(null, pathName, sa);
                        } else {
                            retValue = main.invoke(null, pathName, argList);
                        }
                    }
                }
                // A Number result becomes the status, so a Long 3 gives 3; void or other results
                // give 0.
                if (retValue != null && retValue instanceof Number) {
                    return ((Number)retValue).intValue();
                } else {
                    return 0;
                }
            } catch (IllegalAccessException ex) {
                System.err.println("Method " + main + " access exception");
                return -1;
            } catch (InvocationTargetException ex) {
                // An exception thrown by main itself arrives wrapped; its cause's trace is printed
                // and status -1 is returned.
                if (ex.getCause() != null) {
                    ex.getCause().printStackTrace();
                }
                return -1;
            }
        }

        // Reached when the name lookup returned null.
        System.err.println("Failed to get class name from file " + classFile);
        return 1;
    }

}
