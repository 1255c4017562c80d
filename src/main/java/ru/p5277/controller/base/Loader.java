package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.instances.Instance;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import ru.p5277.common.EContentType;

/**
 * Keeps the libraries (jar files) in <folder>/<content type name>/<file name> and loads classes and
 * instances from them. The parent class loader is the controller's own, so c5277_interfaces is shared.
 */
public class Loader
{
    private final File                                  folder;
    private final HashMap<EContentType, URLClassLoader> loaders = new HashMap<>();

    public Loader(File l_folder)
    {
        folder = l_folder;
    }

    public synchronized void put_class(EContentType l_type, String l_filename, byte[] l_data) throws Exception
    {
        // Each content type has its own folder, named after the enum constant.
        File type_folder = new File(folder, l_type.name());
        type_folder.mkdirs();
        File file = new File(type_folder, l_filename);
        // The name comes from the server: one that leads out of the type's folder is refused
        if (!type_folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
        {
            throw new IllegalArgumentException("library file name " + l_filename);
        }
        Files.write(file.toPath(), l_data);
        // Dropping the cached loader makes the next get_class build one that sees the new jar.
        loaders.remove(l_type);
    }

    public synchronized Class<?> get_class(EContentType l_type, String l_class_name) throws Exception
    {
        URLClassLoader loader = loaders.get(l_type);
        if (null == loader)
        {
            LinkedList<URL> urls = new LinkedList<>();
            // A missing folder gives null, which yields a loader with no jars, so every lookup
            // returns null.
            File[] files = new File(folder, l_type.name()).listFiles();
            if (null != files)
            {
                for (File file : files)
                {
                    // Only .jar files are put on the class path.
                    if (file.isFile() && file.getName().endsWith(".jar"))
                    {
                        urls.add(file.toURI().toURL());
                    }
                }
            }
            loader = new URLClassLoader(urls.toArray(new URL[0]), Loader.class.getClassLoader());
            loaders.put(l_type, loader);
        }
        // Only a class present in the jars counts, even if the controller's own class path has it too
        if (null == loader.findResource(l_class_name.replace('.', '/') + ".class"))
        {
            return null;
        }
        try
        {
            return loader.loadClass(l_class_name);
        }
        catch (ClassNotFoundException ex)
        {
            // Found as a resource but not loadable, this is treated the same as absent.
            return null;
        }
    }

    public Instance create_instance(EContentType l_type, int l_id, c5277_instance l_root_inst)
    {
        // A library is the file <id>.jar in the type's folder. Its class comes from the manifest's
        // Main-Class.
        File file = new File(new File(folder, l_type.name()), Integer.toString(l_id) + ".jar");
        if (!file.isFile())
        {
            l_root_inst.log(ELogType.WRN, toString(), "no library " + file.getPath());
            return null;
        }
        try
        {
            String class_name = null;
            try (JarFile jar = new JarFile(file))
            {
                Manifest manifest = jar.getManifest();
                if (null != manifest)
                {
                    class_name = manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
                }
            }
            if (null == class_name)
            {
                l_root_inst.log(ELogType.ERR, toString(), "no Main-Class in " + file.getPath());
                return null;
            }
            // Each library has its own class loader, so equal class names in two jars do not clash
            URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, Loader.class.getClassLoader());
            // The class needs a public no-argument constructor. Any failure is logged and gives
            // null.
            return (Instance)loader.loadClass(class_name).getDeclaredConstructor().newInstance();
        }
        catch (Exception ex)
        {
            l_root_inst.log(ELogType.ERR, toString(), "library " + file.getPath() + " failed: " + ex);
            return null;
        }
    }

    @Override
    public String toString()
    {
        return "Loader";
    }
}
