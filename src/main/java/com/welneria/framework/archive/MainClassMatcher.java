package com.welneria.framework.archive;

import java.io.File;
import java.io.IOException;

import org.gjt.jclasslib.structures.AccessFlag;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public class MainClassMatcher implements ClassMatcher
{
   private static final String MAIN_DESCRIPTOR = "([Ljava/lang/String;)V";
   private static final String NO_ARG_DESCRIPTOR = "()V";

   @Override
   public boolean isEntryPoint(ClassRef ref) throws IOException
   {
      // Load and parse the class file.  Any error means it isn't runnable.
      ClassFile classFile;
      try
      {
         classFile = ref.readClassFile();
      }
      catch (Exception e)
      {
         return false;
      }
      if (classFile == null)
         return false;

      // Prefer a main method, but still accept a no-arg main().
      try
      {
         MethodInfo mainMethod = findEntryMethod(classFile);
         if (mainMethod == null)
            return false;

         // An instance entry method needs a non-abstract class with a
         // non-private no-arg constructor.
         if (!AccessFlag.STATIC.isSet(mainMethod.getAccessFlags())
               && (AccessFlag.ABSTRACT.isSet(classFile.getAccessFlags()) || !hasDefaultConstructor(classFile)))
            return false;

         // If this is a class directory, check the package path is valid.
         if (ref.getRoot() instanceof ClassDirectory)
         {
            File packageName = new File(classFile.getThisClassName());
            File packagePath = new File(ref.getPath());

            // package path must match class package name.  For example,
            //        org/foobar/Test.class
            // must match
            //        org.foobar.Test

            do
            {
               // once the class name has no parent left, the file must sit
               // directly in the root directory
               if (packageName.getParent() == null || packagePath.getParent() == null)
               {
                  File folder = ((ClassDirectory)ref.getRoot()).getFile();
                  return packageName.getParent() == null && packagePath.getParent() != null && packagePath.getParentFile().equals(folder);
               }

               packageName = packageName.getParentFile();
               packagePath = packagePath.getParentFile();
            }
            while (packageName.getName().equals(packagePath.getName()));
            return false;
         }
         return true;
      }
      catch (InvalidByteCodeException e)
      {
         e.printStackTrace();
         return false;
      }
   }

   private static MethodInfo findEntryMethod(ClassFile classFile) throws InvalidByteCodeException
   {
      MethodInfo mainMethod = null;
      MethodInfo staticNoArgMethod = null;
      MethodInfo instanceMainMethod = null;
      MethodInfo instanceNoArgMethod = null;
      for (MethodInfo method : classFile.getMethods())
      {
         if (!isEntryMethodCandidate(method))
            continue;

         int accessFlags = method.getAccessFlags();
         boolean isStatic = AccessFlag.STATIC.isSet(accessFlags);
         boolean hasMainDescriptor = MAIN_DESCRIPTOR.equals(method.getDescriptor());
         if (isStatic && hasMainDescriptor && mainMethod == null)
         {
            mainMethod = method;
         }
         else if (isStatic && !hasMainDescriptor && staticNoArgMethod == null)
         {
            staticNoArgMethod = method;
         }
         else if (!isStatic && hasMainDescriptor && instanceMainMethod == null)
         {
            instanceMainMethod = method;
         }
         else if (!isStatic && !hasMainDescriptor && instanceNoArgMethod == null)
         {
            instanceNoArgMethod = method;
         }
      }
      if (mainMethod != null)
         return mainMethod;
      if (staticNoArgMethod != null)
         return staticNoArgMethod;
      if (instanceMainMethod != null)
         return instanceMainMethod;
      return instanceNoArgMethod;
   }

   private static boolean isEntryMethodCandidate(MethodInfo method) throws InvalidByteCodeException
   {
      if (!"main".equals(method.getName()))
         return false;

      int accessFlags = method.getAccessFlags();
      boolean accessible =
         !AccessFlag.PRIVATE.isSet(accessFlags) &&
         !AccessFlag.ABSTRACT.isSet(accessFlags) &&
         !AccessFlag.SYNTHETIC.isSet(accessFlags) &&
         !AccessFlag.BRIDGE.isSet(accessFlags);
      String descriptor = method.getDescriptor();
      boolean supportedDescriptor = MAIN_DESCRIPTOR.equals(descriptor) || NO_ARG_DESCRIPTOR.equals(descriptor);
      return accessible && supportedDescriptor;
   }

   private static boolean hasDefaultConstructor(ClassFile classFile) throws InvalidByteCodeException
   {
      MethodInfo constructor = classFile.getMethod("<init>", NO_ARG_DESCRIPTOR);
      return constructor != null && !AccessFlag.PRIVATE.isSet(constructor.getAccessFlags());
   }
}
