package com.meituan.android.common.weaver.dev.mapping;

/**
 * Receives the entries of a ProGuard/R8 mapping as MappingReader walks it.
 */
public interface MappingVisitor {
    /**
     * Returns whether the member lines of this class are to be visited.
     */
    boolean visitClass(String originType, String targetType);

    void visitMethod(String filePath, int access, int from, String fromClass, String originMethodName, String fromDescriptor, String toClass, int xlevel, int prefix, String toMethodName);

    void visitField(String className, String fieldType, String fieldName, String newClassName, String newFieldName);
}
