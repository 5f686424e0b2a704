/*
 * Describes one method redirect: a source class, method name and JVM descriptor, plus the class
 * and static method the call is routed to. A Builder takes the source class, then method() for the
 * name, return type and argument types, then target(). Between method() and build(), renameType
 * and renameMethodRef can rewrite the stored names so the builder follows class and method
 * renames. build() converts dotted names to slash form and assembles the descriptor.
 */
package com.meituan.android.common.weaver.dev.mapping;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

@Keep
public class HookBean {
    public String fromClazzName;
    public String fromMethodName;
    public String fromSignature;

    public String toClazzName;
    public String toMethodName;

    /**
     * Stays mutable while renames are applied. method() and target() must both be called before
     * build(), because build() dereferences clazz and targetClazz and reads returnType.
     */
    public static class Builder {
        public String clazz;
        public String methodName;
        /**
         * Holds either a Class or a dotted class name. method() stores any non-void Class as its
         * name String, so renameType can match it by string equality.
         */
        public Object returnType;
        public Object[] args;
        /**
         * Holds the comma-joined argument type names set by method(), not a JVM descriptor.
         * renameMethodRef compares it with the signature passed in.
         */
        public String signature;

        public String targetClazz;
        public String targetMethod;

        public Builder(String clazz) {
            this.clazz = clazz;
        }

        /**
         * fromClazzName gets slashes only, so "com.a.B" becomes "com/a/B". toClazzName is wrapped
         * as a descriptor, so "x.Y" becomes "Lx/Y;".
         */
        public HookBean build() {
            HookBean result = new HookBean();
            result.fromClazzName = clazz.replace(".", "/");
            result.fromMethodName = methodName;
            result.fromSignature = buildSignature();

            result.toClazzName = "L" + targetClazz.replace(".", "/") + ";";
            result.toMethodName = targetMethod;
            return result;
        }

        /**
         * Builds "(" plus each argument descriptor plus ")" plus the return descriptor. An array
         * class adds one '[' before its component, so String[].class gives "[Ljava/lang/String;".
         * A nested array reaches descriptorOf as an array and throws there. Example: args
         * {String.class, int.class} with return void.class give "(Ljava/lang/String;I)V". Null
         * args give "()" followed by the return part.
         */
        @VisibleForTesting
        public String buildSignature() {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            if (args != null) {
                for (Object arg : args) {
                    if (arg instanceof Class && ((Class<?>)arg).isArray()) {
                        builder.append('[');
                        arg = ((Class<?>)arg).getComponentType();
                        builder.append(descriptorOf(arg));
                    } else {
                        builder.append(descriptorOf(arg));
                    }
                }
            }
            builder.append(")").append(descriptorOf(returnType));
            return builder.toString();
        }


        /**
         * A primitive class maps to its one-letter code. Other classes and dotted name strings
         * become "L" + slashed name + ";", so Map.class and "java.util.Map" both give
         * "Ljava/util/Map;". Anything else, including null, throws.
         */
        public String descriptorOf(Object type) {
            if (type instanceof Class) {
                Class<?> clazz = (Class<?>)type;
                if (clazz.isArray()) {
                    throw new RuntimeException("Not supported array nested");
                }

                if (clazz.isPrimitive()) {
                    return String.valueOf(primitiveDescriptor(clazz));
                } else {
                    String name = clazz.getName();
                    return "L" + name.replace(".", "/") + ";";
                }
            } else if (type instanceof String) {
                String className = (String)type;
                return "L" + className.replace(".", "/") + ";";
            } else {
                throw new IllegalArgumentException("only support String or class");
            }
        }

        /**
         * Only String and Class arguments are accepted. Any other kind throws, but only after the
         * name and return type have already been stored. Example: (int.class, String.class,
         * Map.class) gives signature "int,java.lang.String,java.util.Map". No arguments give "".
         */
        public Builder method(String methodName, @NonNull Object returnType, Object... args) {
            this.methodName = methodName;
            // void.class is kept as a Class so that descriptorOf still yields 'V'.
            if (returnType instanceof Class && returnType != void.class) {
                this.returnType = ((Class<?>) returnType).getName();
            } else {
                this.returnType = returnType;
            }
            this.args = args;
            StringBuilder builder = new StringBuilder();
            if (args != null) {
                for (Object arg : args) {
                    if (arg instanceof String) {
                        builder.append(arg);
                    } else if (arg instanceof Class) {
                        builder.append(((Class<?>) arg).getName());
                    } else {
                        throw new IllegalArgumentException("args only support string or class");
                    }
                    builder.append(",");
                }
                if (builder.length() > 0) {
                    builder.setLength(builder.length() - 1);
                }
            }
            this.signature = builder.toString();
            return this;
        }

        /**
         * Replaces oldType wherever it appears as a string in the return type or the arguments;
         * Class-typed arguments are never rewritten. Returns true only when the hooked class
         * itself was renamed.
         */
        public boolean renameType(String oldType, String newType) {
            if (oldType.equals(returnType)) {
                returnType = newType;
            }

            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    Object type = args[i];
                    if ((type instanceof String) && oldType.equals(type)) {
                        args[i] = newType;
                    }
                }
            }

            if (this.clazz.equals(oldType)) {
                clazz = newType;
                return true;
            }

            return false;
        }

        public void renameMethodRef(String clazz, String oldMethodName, String newMethodName, String signature) {
            // All three must match exactly, and the signature compared is the comma list built by
            // method(). On any mismatch nothing changes.
            if (this.clazz.equals(clazz) && this.methodName.equals(oldMethodName) && this.signature.equals(signature)) {
                this.methodName = newMethodName;
            }
        }

        public char primitiveDescriptor(Class<?> type) {
            if (type == byte.class) {
                return 'B';
            } else if (type == char.class) {
                return 'C';
            } else if (type == double.class) {
                return 'D';
            } else if (type == float.class) {
                return 'F';
            } else if (type == int.class) {
                return 'I';
            } else if (type == long.class) {
                return 'J';
            } else if (type == short.class) {
                return 'S';
            } else if (type == boolean.class) {
                return 'Z';
            } else if (type == void.class) {
                return 'V';
            }
            throw new IllegalArgumentException("type is " + type);
        }


        public Builder target(String targetClazz, String targetMethod) {
            this.targetClazz = targetClazz;
            this.targetMethod = targetMethod;
            return this;
        }
    }
}
