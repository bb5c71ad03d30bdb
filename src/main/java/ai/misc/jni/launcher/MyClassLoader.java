/*
 * Loads classes from configured directories and jars, compiling Java sources on demand with the
 * internal javac API and defining classes from the resulting bytes. The loader is also javac's
 * file manager, so the compiler reads sources and class files through getJavaFileForInput and
 * writes its output into compiledClasses through getJavaFileForOutput. findClass first tries
 * already-loaded classes and CLASS_PATH class files, including in-memory outputs. Failing that, it
 * finds a .java file on SOURCE_PATH, compiles it and looks the class up again. Each compilation
 * gets its own Context that shares Names, Symtab and ClassFinder with mainContext, so symbols
 * carry over between compilations.
 */
package ai.misc.jni.launcher;

import com.sun.tools.javac.code.ClassFinder;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.main.JavaCompiler;
import com.sun.tools.javac.main.Option;
import com.sun.tools.javac.parser.JavacParser;
import com.sun.tools.javac.parser.ParserFactory;
import com.sun.tools.javac.processing.AnnotationProcessingError;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.util.ClientCodeException;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.FatalError;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.Names;
import com.sun.tools.javac.util.Options;
import com.sun.tools.javac.util.PropagatedException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.annotation.processing.Processor;
import javax.lang.model.element.Modifier;
import javax.tools.FileObject;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.StandardLocation;

/**
 * 动态编译 load 类
 * 
 * 1: 由 SOURCE_PATH 处来编译 java 文件为 class 然后加载
 * 2: CLASS_PATH jar 或者目录
 * 3: 内存生成的 class
 * (bootstrap+platform) 依赖 parent classloader 来加载
 *
 */
public class MyClassLoader extends ClassLoader implements JavaFileManager {
	/**
	 * 内存生成 class
	 */
	Map<String, JavaFileObject_Array> compiledClasses = new TreeMap<String, JavaFileObject_Array>();
	/**
	 * Long-lived javac context holding this loader as file manager and the options; its parser
	 * factory is used for source checks and its symbol tables are shared into every compile
	 * context.
	 */
	Context mainContext;
	/**
	 * Used only for PLATFORM_CLASS_PATH lookups; it is not handed to the ClassLoader superclass
	 * constructor, so loadClass delegation goes to the default parent.
	 */
	ClassLoader parentCl;
	
	/**
	 * 配置
	 */
	Collection<File> dirs = Collections.emptyList();
	/**
	 * Searched in collection order by findResources, directories before jars; setWorkspace
	 * replaces both references as given, and null is tolerated there.
	 */
	Collection<File> jars = Collections.emptyList();

	MyClassLoader(ClassLoader parent) {
		this.parentCl = parent;
		this.mainContext = new Context();
		// Registering the loader under JavaFileManager makes javac created from this context read
		// and write files through the methods below.
		this.mainContext.put(JavaFileManager.class, this);
		this.mainContext.put(Log.outKey, new PrintWriter(System.err, true));
		
		applyOptionsToContext(mainContext);
	}
	
	/**
	 * Options live per Context, so this runs for mainContext and again for every compile context;
	 * it sets source, target and release 8 and caps reported errors at 10.
	 */
	void applyOptionsToContext(Context context) {
		Options options = Options.instance(context);
		options.put("dev", "dev");
		options.put(Option.XMAXERRS, "10");
		options.put(Option.RELEASE, "8");
		options.put(Option.SOURCE, "8");
		options.put(Option.TARGET, "8");
	}
	
	void setWorkspace(Collection<File> dir, Collection<File> jars) {
		this.dirs = dir;
		this.jars = jars;
	}
	
    @Override
    protected URL findResource(String name) {
        // Returns the first hit, so a directory match wins over a jar match for the same name.
        Enumeration<URL> enumeration = findResources(name);
        return enumeration.hasMoreElements() ? enumeration.nextElement() : null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) {
        // Collects a URL for every root holding the name, e.g. "a/b/C.class"; unreadable jars and
        // malformed URLs are skipped silently, so a miss yields an empty enumeration.
        LinkedList<URL> list = new LinkedList<URL>();
        File file;
        if (dirs != null) {
            for (File dir : dirs) {
                if ((file = new File(dir, name)).exists()) {
                    try {
                        list.add(file.toURI().toURL());
                    } catch (MalformedURLException e) {
                        //ignore
                    }
                }
            }
        }
        if (jars != null) {
            for (File jar : jars) {
                // Each jar is opened and closed again on every lookup; nothing is cached.
                try (JarFile jarFile = new JarFile(jar)) {
                    ZipEntry entry = jarFile.getEntry(name);
                    if (entry != null) {
                        // Builds a URL of the form jar:<jar uri>!/<name>, which URL.openStream can
                        // read without the JarFile kept open.
                        list.add(new URL("jar:" + jar.toURI() + "!/" + name));
                    }
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        return Collections.enumeration(list);
    }

    /**
     * ClassLoader.loadClass reaches this only after parent delegation has failed.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
    	// 1 查找 CLASS_PATH
        Class<?> cl = findCompiledClass(name);
        if (cl != null) {
        	return cl;
        }
        
        // 2 编译 SOURCE_PATH
        JavaFileObject file;
        try {
        	// A missing source becomes ClassNotFoundException; compile errors arrive from compile
        	// as ClassNotFoundException carrying the compiler's output.
        	file = getJavaFileForInput(StandardLocation.SOURCE_PATH, name, Kind.SOURCE);
            if (file == null) {
                throw new ClassNotFoundException("Source for '" + name + "' not found");
            }
        } catch (IOException e) {
            throw new ClassNotFoundException("Sources not found");
        }
        compile(file);
        // The compiled bytes now sit in compiledClasses, which the CLASS_PATH lookup consults;
        // compilation that produced no class under this name gives ClassNotFoundException.
        cl = findCompiledClass(name);
        if (cl == null) {
            throw new ClassNotFoundException(name);
        }
        return cl;
    }

    Class<?> findCompiledClass(String name) throws ClassNotFoundException {
    	//1 缓存中
        Class<?> cl = findLoadedClass(name);
        if (cl != null) {
        	return cl;
        }
        
        // 2 class_path
        JavaFileObject file = null;
        try {
            file = getJavaFileForInput(StandardLocation.CLASS_PATH, name, Kind.CLASS);
        } catch (IOException e) {
            //ignore
        }
        // A null file, meaning no class file was found, makes defineClass return null.
        return defineClass(file);
    }

    /**
     * A SOURCE object is compiled first and then looked up as a class; null, other kinds or
     * unreadable streams give null rather than an exception.
     */
    Class<?> defineClass(JavaFileObject file) throws ClassNotFoundException {
    	// 1 编译 SOURCE_PATH
        if (file != null && file.getKind() == Kind.SOURCE) {
            compile(file);
            try {
            	// 再次从 class_path load
                file = getJavaFileForInput(StandardLocation.CLASS_PATH, file.getName(), Kind.CLASS);
            } catch (IOException e) {
            	//ignore 
            }
        }
        if (file == null || file.getKind() != Kind.CLASS) {
        	return null;
        }
        // 2 Define class from byte[]
        byte[] array = null;
        if (file instanceof JavaFileObject_Array) {
            // In-memory compiler output already holds its bytes, so no stream copy is needed.
            array = ((JavaFileObject_Array) file).buffer;
        } else {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = file.openInputStream()) {
                byte[] buf = new byte[1024];
                int n = 0;
                // Copies the class file in 1 KiB chunks until read returns -1 at end of stream.
                while ((n = in.read(buf, 0, buf.length)) != -1) {
                    output.write(buf, 0, n);
                }
                array = output.toByteArray();
            } catch (IOException e) {
                //ignore
            }
        }
        if (array != null) {
            // A null name lets the JVM take the class name from the bytes themselves.
            Class<?> cl = defineClass(null, array, 0, array.length);
            String name = cl.getName();
            if (name.contains(".")) {
                // The package is everything before the last dot, e.g. "a.b.C" gives "a.b"; classes
                // in the default package get no Package object.
                name = name.substring(0, name.lastIndexOf("."));
                if (null == getPackage(name)) {
                    try {
                        // Failures such as a package defined concurrently by another thread are
                        // ignored; the class is still returned.
                        definePackage(name, null, null, null, null, null, null, null);
                    } catch (Exception e) {
                    	//ignore
                    }
                }
            }
            return cl;
        }
        return null;
    }
    
    /**
     * Symtab and ClassFinder keep their context keys protected; these subclasses, never created,
     * hand them on to compile.
     */
    static class SymtabKey extends Symtab {
        static final Context.Key<Symtab> symtabKey = Symtab.symtabKey;
        SymtabKey() { super(null); }
    }

    static class ClassFinderKey extends ClassFinder {
        static final Context.Key<ClassFinder> classFinderKey = ClassFinder.classFinderKey;
        ClassFinderKey() { super(null); }
    }

    void compile(JavaFileObject file) throws ClassNotFoundException {
    	// Anything other than a source file is a no-op.
    	if (file == null || file.getKind() != Kind.SOURCE) return;
    	
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(output), true);) {
            // A fresh context per run is needed because the JavaCompiler instance is closed
            // afterwards; the shared entries must be put before JavaCompiler.instance so the
            // compiler uses them instead of creating new ones.
            Context context = new Context();
            context.put(Names.namesKey, Names.instance(mainContext));
            context.put(SymtabKey.symtabKey, Symtab.instance(mainContext));
            context.put(ClassFinderKey.classFinderKey, ClassFinder.instance(mainContext));
            context.put(JavaFileManager.class, this);
            // Both log streams go to the buffer, so diagnostics become the exception message.
            context.put(Log.outKey, writer);
            context.put(Log.errKey, writer);
            applyOptionsToContext(context);
            JavaCompiler compiler = null;
            try {
                compiler = JavaCompiler.instance(context);
                // Compiles the one file with empty lists for extra class names, annotation
                // processors and added modules.
                compiler.compile(
                    Arrays.<JavaFileObject>asList(file),
                    Collections.<String>emptyList(),
                    Collections.<Processor>emptyList(),
                    Collections.<String>emptyList()
                );
                // Compilation can report errors without throwing, so the error count is checked
                // explicitly.
                if (compiler.errorCount() != 0) {
                    throw new ClassNotFoundException(output.toString());
                }
            } catch (OutOfMemoryError t) {
                throw new ClassNotFoundException(output.toString(), t);
            } catch (StackOverflowError t) {
                throw new ClassNotFoundException(output.toString(), t);
            } catch (FatalError t) {
                throw new ClassNotFoundException(output.toString(), t);
            } catch (AnnotationProcessingError t) {
                // Wrapper exceptions are unwrapped so the cause attached is the underlying
                // failure.
                throw new ClassNotFoundException(output.toString(), t.getCause());
            } catch (ClientCodeException t) {
                throw new ClassNotFoundException(output.toString(), t.getCause());
            } catch (PropagatedException t) {
                throw new ClassNotFoundException(output.toString(), t.getCause());
            } catch (ClassNotFoundException e) {
            	// Rethrown unchanged so the Throwable handler below does not wrap it a second
            	// time.
            	throw e;
            }catch (Throwable t) {
            	throw new ClassNotFoundException(output.toString(), t);
			} finally {
                if (compiler != null) {
                	// Closing in finally releases compiler resources even when compilation fails.
                	compiler.close();
                }
            }
        }
    }
    
	@Override
	public ClassLoader getClassLoader(Location location) {
		// Every location maps to this loader, so anything javac loads by class goes through the
		// same lookup.
		return this;
	}

	@Override
	public FileObject getFileForInput(Location location, String packageName, String relativeName) throws IOException {
		// Non-class resources are not served; javac sees them as absent.
		return null;
	}

	@Override
	public FileObject getFileForOutput(Location location, String packageName, String relativeName, FileObject sibling)
			throws IOException {
		return null;
	}

	@Override
	public JavaFileObject getJavaFileForInput(Location location, String className, Kind kind) throws IOException {
    	return getJavaFileForInput0(location, className, kind);
    }

	/**
	 * For SOURCE_PATH: 目录或 jar 中的 .java 源文件
	 * For CLASS_PATH: 目录或 jar 中的 class，以及内存编译生成的 class
	 * For PLATFORM_CLASS_PATH: bootstrap+platform，由 parent classloader 查找
	 */
	public JavaFileObject getJavaFileForInput0(Location location, String className, Kind kind) throws IOException {
		JavaFileObject file = null;
		// SOURCE_PATH
		if (StandardLocation.SOURCE_PATH == location && Kind.SOURCE == kind) {
			// Exact path lookup first, e.g. "a.b.C" becomes "a/b/C.java".
			URL url = findResource(className.replace(".", "/") + ".java");
			if(url != null) {
				file = new JavaFileObject_Url(url, Kind.SOURCE, className);
			}
			// Fallback by simple name at any root, e.g. "C.java" for "a.b.C", accepted only when
			// parsing shows it declares a.b.C at top level.
			if(file == null && className.contains(".")) {
				//包含内部类的情形，一个源文件包含多个类
				String simpleName = className.substring(className.lastIndexOf(".") + 1);
				url = findResource(simpleName + ".java");
				if(url != null) {
					file = new JavaFileObject_Url(url, Kind.SOURCE, className);
					//通过内部名再次检查
					if(!checkClassInSource(className, file)) {
						file = null;
					}
				}
			}
		}
		// CLASS_PATH
		else if (StandardLocation.CLASS_PATH == location && Kind.CLASS == kind) {
			// Class files on disk take precedence over classes compiled in memory.
			URL url = findResource(className.replace(".", "/") + ".class");
			if(url != null) {
				return new JavaFileObject_Url(url, Kind.CLASS, className);
			}
			// 编译时生成的类
			file = compiledClasses.get(className);
			if(file != null) {
				return file;
			}
			// 按简单类名查找
			String simpleName = className.substring(className.lastIndexOf(".") + 1);
			url = findResource(simpleName + ".class");
			if(url != null) {
				file = new JavaFileObject_Url(url, Kind.CLASS, className);
				//通过内部名再次检查
				if(!checkClassInClass(className, file)) {
					file = null;
				}
			}
		}
		// Bootstrap+Platform
		else if (StandardLocation.PLATFORM_CLASS_PATH == location && Kind.CLASS == kind) {
			// Platform classes are found as resources of the parent loader.
			URL url = parentCl.getResource(className.replace(".", "/") + ".class");
			if(url != null) {
				return new JavaFileObject_Url(url, Kind.CLASS, className);
			}
		}
		// Unsupported location and kind combinations fall through to null.
		return file;
	}
	
	/**
	 * 解析源码中第一个 public 类的全名
	 */
	String getPublicClassInSource(JavaFileObject jfo) {
		// Returns the first top-level public class with its package prefix; null on a read failure
		// or when none is public.
		if (jfo == null || jfo.getKind() != Kind.SOURCE) return null;
		
		CharSequence content = null;
		try {
			// Maybe a Url
			content = jfo.getCharContent(false);
		} catch (IOException e) {
			//ignore
			return null;
		}
		Log log = Log.instance(mainContext);
		// Points the shared Log at this file so parser diagnostics name it.
		log.useSource(jfo);
		ParserFactory parserFactory = ParserFactory.instance(mainContext);
		// The three flags turn off keeping doc comments, end positions and the line map, which a
		// name check does not need.
		JavacParser parser = parserFactory.newParser(content, false, false, false);
		JCCompilationUnit unit = parser.parseCompilationUnit();
		
		String packageName = unit.getPackageName() == null ? "" : unit.getPackageName().toString();
		// A default package adds no prefix; package a.b gives "a.b.".
		packageName = packageName.isEmpty() ? "" : packageName + ".";
		List<JCTree> typeDecls = unit.getTypeDecls();
		for (JCTree jcTree : typeDecls) {
			if(jcTree instanceof JCClassDecl) {
				JCClassDecl classDecl = (JCClassDecl) jcTree;
				Set<Modifier> modifiers = classDecl.getModifiers().getFlags();
				if(modifiers.contains(Modifier.PUBLIC)) {
					return packageName + classDecl.getSimpleName().toString();
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets the class name of a java class file from a input stream. Relies on the constant pool of the class file which
	 * require some skipping of bytes.
	 *
	 * @param in the input stream for a Java class file.
	 * @return the classname of the input stream.
	 * @throws IOException when the input stream can not be read.
	 */
	String getClassNameFromStream(InputStream in) throws IOException {
		DataInputStream input = new DataInputStream(in);
		// Every class file starts with the magic number 0xCAFEBABE.
		if (input.readInt() != 0xcafebabe) throw new IOException("Not a java class");
		
		// Skips the two u2 version fields, minor then major.
		input.skipBytes(4); // Skip versions
		// constant_pool_count is one more than the highest index, and entries start at index 1.
		int poolCount = input.readUnsignedShort() - 1;
		
		// Only Utf8 strings and the u2 indices of Class and String entries are kept; that is
		// enough to resolve this_class.
		Map<Integer, Object> constantPool = new TreeMap<>();

		for (int i = 1; i <= poolCount; i++) {
			int tag = input.readUnsignedByte();
			switch (tag) {
			case 1: // Utf8
				constantPool.put(i, input.readUTF());
				break;
			case 7: // Class (tells us where the name of this class is)
			case 8: // String
				constantPool.put(i, input.readUnsignedShort());
				break;
			case 3: //integer
			case 4: //float
			case 9: // FieldRef
			case 10: // MethodRef
			case 11: // InterfaceMethod
			case 12: // name + type
			case 18: // InvokeDynamic
				// These entries carry four bytes: either two u2 indices or one u4 value.
				input.skipBytes(4);
				break;
			case 5: // Long
			case 6: // Double
				input.skipBytes(8);
				// Long and double take two pool slots, so the index skips one extra.
				i++;
				break;
			case 16: // MethodType
				input.skipBytes(2);
				break;
			case 15: // MethodHandle
				input.skipBytes(3);
				break;
			default:
				// Any tag not listed here stops parsing with ClassFormatError.
				throw new ClassFormatError("Unkown tag value for constant pool entry: " + tag);
			}
		}
		input.skipBytes(2); // Skip the access flags.
		// this_class points at a Class entry, which holds the index of a Utf8 name; e.g. 5
		// resolves to pool[5]=12, then pool[12]="a/b/C", returned as "a.b.C".
		Object cls = input.readUnsignedShort(); // Read this_class
		while (cls != null && cls instanceof Integer) cls = constantPool.get(cls);
		if (cls != null && cls instanceof String) return ((String) cls).replace("/", ".");
		throw new IOException("Failed to get class name from constant pool");
	}
	
	// 该源文件写的类
	boolean checkClassInSource(String className, JavaFileObject jfo) {
		// True only when a top-level class in the source, package-qualified, equals className;
		// nested classes are not searched.
		if (jfo == null || jfo.getKind() != Kind.SOURCE) return false;
		
		CharSequence content = null;
		try {
			// Maybe a Url
			content = jfo.getCharContent(false);
		} catch (IOException e) {
			//ignore
			return false;
		}
		ParserFactory parserFactory = ParserFactory.instance(mainContext);
		JavacParser parser = parserFactory.newParser(content, false, false, false);
		JCCompilationUnit unit = parser.parseCompilationUnit();
		
		String packageName = unit.getPackageName() == null ? "" : unit.getPackageName().toString();
		packageName = packageName.isEmpty() ? "" : packageName + ".";
		List<JCTree> typeDecls = unit.getTypeDecls();
		for (JCTree jcTree : typeDecls) {
			if(jcTree instanceof JCClassDecl) {
				JCClassDecl classDecl = (JCClassDecl) jcTree;
				if((packageName + classDecl.getSimpleName().toString()).equals(className)) {
					return true;
				}
			}
		}
		return false;
	}
	
	// 该class是目标类
	boolean checkClassInClass(String className, JavaFileObject jfo) {
		if (jfo == null || jfo.getKind() != Kind.CLASS) return false;
		// Any read or format failure counts as a mismatch rather than an error.
		try (InputStream in = jfo.openInputStream();) {
			return getClassNameFromStream(in).equals(className);
		} catch (Exception | ClassFormatError e) {
			//ignore
			return false;
		}
	}

	@Override
	public JavaFileObject getJavaFileForOutput(Location location, String className, Kind kind, FileObject sibling)
			throws IOException {
		// javac writes class bytes into the returned object; one entry per class name, so
		// recompiling a class reuses its entry and replaces its bytes.
		JavaFileObject_Array file = compiledClasses.get(className);
		if(file == null) {
			compiledClasses.put(className, file = new JavaFileObject_Array(className, new byte[0]));
		}
		return file;
	}

	@Override
	public void flush() throws IOException {
	}

	@Override
	public void close() throws IOException {
	}
	
	@Override
	public int isSupportedOption(String current) {
		// -1 tells javac the option is not recognised by this file manager.
		return -1;
	}

	@Override
	public boolean handleOption(String current, Iterator<String> remaining) {
		return false;
	}

	@Override
	public boolean hasLocation(Location location) {
		// Only SOURCE_PATH is reported as present, yet class lookups still reach
		// getJavaFileForInput.
		if(StandardLocation.SOURCE_PATH == location) {
			return true;
		}
		return false;
	}

	@Override
	public String inferBinaryName(Location location, JavaFileObject file) {
		// The binary name is the class name stored in this loader's own file objects; other file
		// objects give null.
		if(file instanceof JavaFileObject_Array) {
			return ((JavaFileObject_Array)file).classname;
		} else if(file instanceof JavaFileObject_Url) {
			return ((JavaFileObject_Url)file).classname;
		}
		return null;
	}

	@Override
	public boolean isSameFile(FileObject a, FileObject b) {
		return Objects.equals(a, b);
	}

	@Override
	public Iterable<JavaFileObject> list(Location location, String packageName, Set<Kind> kinds, boolean recurse)
			throws IOException {
		// javac fills in each package by listing it: the running JDK's classes for
		// PLATFORM_CLASS_PATH, the workspace directories and jars for CLASS_PATH and SOURCE_PATH,
		// plus the classes compiled in memory for CLASS_PATH; kinds picks .class and .java files.
		List<JavaFileObject> list = new LinkedList<JavaFileObject>();
		String path = packageName.replace(".", "/");
		if (StandardLocation.PLATFORM_CLASS_PATH == location) {
			// jrt:/ holds one directory per module, e.g. /modules/java.base/java/lang
			FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
			try (DirectoryStream<Path> modules = Files.newDirectoryStream(jrt.getPath("/modules"))) {
				for (Path module : modules) {
					listPath(list, module, path, kinds, recurse);
				}
			}
		} else if (StandardLocation.CLASS_PATH == location || StandardLocation.SOURCE_PATH == location) {
			if (dirs != null) {
				for (File dir : dirs) {
					listPath(list, dir.toPath(), path, kinds, recurse);
				}
			}
			if (jars != null) {
				for (File jar : jars) {
					try (FileSystem fs = FileSystems.newFileSystem(jar.toPath())) {
						listPath(list, fs.getPath("/"), path, kinds, recurse);
					}
				}
			}
			if (StandardLocation.CLASS_PATH == location && kinds.contains(Kind.CLASS)) {
				for (JavaFileObject_Array file : compiledClasses.values()) {
					String pkg = file.classname.substring(0, Math.max(0, file.classname.lastIndexOf(".")));
					if (pkg.equals(packageName) || (recurse && (packageName.isEmpty() || pkg.startsWith(packageName + ".")))) {
						list.add(file);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Adds the class and source files of the package directory below root, e.g. java/util below a
	 * module, named by their path from root: java/util/Map$Entry.class gives java.util.Map$Entry.
	 */
	void listPath(List<JavaFileObject> list, Path root, String path, Set<Kind> kinds, boolean recurse) throws IOException {
		Path dir = root.resolve(path);
		if (!Files.isDirectory(dir)) return;
		try (Stream<Path> files = Files.walk(dir, recurse ? Integer.MAX_VALUE : 1)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String name = root.relativize(file).toString();
				for (Kind kind : kinds) {
					if (!kind.extension.isEmpty() && name.endsWith(kind.extension) && Files.isRegularFile(file)) {
						String className = name.substring(0, name.length() - kind.extension.length()).replace("/", ".");
						list.add(new JavaFileObject_Url(file.toUri().toURL(), kind, className));
					}
				}
			}
		}
	}

	@Override
	public Location getLocationForModule(Location location, String moduleName) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Location getLocationForModule(Location location, JavaFileObject fo) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public <S> ServiceLoader<S> getServiceLoader(Location location, Class<S> service) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String inferModuleName(Location location) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterable<Set<Location>> listLocationsForModules(Location location) throws IOException {
		// No module locations exist, so the result is empty.
		return Collections.emptySet();
	}

	@Override
	public boolean contains(Location location, FileObject fo) throws IOException {
		throw new UnsupportedOperationException();
	}
}
