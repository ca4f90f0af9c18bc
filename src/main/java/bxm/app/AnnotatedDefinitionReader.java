/*
 * Builds a DeployedService definition for one class from its annotation metadata and registers it.
 * defineAnnotatedResource handles the class-level service annotation and reuses a service already
 * registered under the managed name. It then passes the definition through defineServiceOperations
 * and then defineTransactionalMethods; either helper creates the definition if none exists yet.
 * The result is null for a class with none of these annotations, and only exposed definitions are
 * registered.
 */
package bxm.app;

import static bxm.service.ServiceDefinitions.AnnotatedConfig.SERVICE_OBJECT_ANNOTATION_CLASSNAME;
import static bxm.service.ServiceDefinitions.AnnotatedConfig.SERVICEOPERATION_ANNOTATION_CLASSNAME;
import static bxm.transaction.TransactionDefinitions.TRANSACTION_ANNOTATION_CLASSNAME;

import bxm.instance.ServiceNotFoundException;
import bxm.instance.loader.support.AnnotationMetadata;
import bxm.instance.loader.support.ClassMetadata;
import bxm.instance.loader.support.MetadataReader;
import bxm.instance.loader.support.TargetMethodDefinition;
import bxm.service.DeployedService;
import bxm.service.DeployedServiceOperation;
import bxm.service.ServiceDefinitions;
import bxm.transaction.TransactionAttributes;

import java.io.IOException;
import java.util.Map;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * アノテーションによるサービスおよびトランザクションメソッドの定義情報を解釈する。
 *
 */
public abstract class AnnotatedDefinitionReader {

    private static Logger logger = LoggerFactory.getLogger(AnnotatedDefinitionReader.class);

    public static DeployedService defineAnnotatedResource(MetadataReader reader, ServiceRegistry registry) throws IOException {

        ClassMetadata classmeta = reader.getClassMetadata();

        AnnotationMetadata annotationmeta = reader.getAnnotationMetadata();

        final String classname = classmeta.getClassName();

        DeployedService serviceDef = null;

        if (annotationmeta.hasAnnotation(SERVICE_OBJECT_ANNOTATION_CLASSNAME)) {

            Map<String, Object> attributes = annotationmeta.getAnnotationAttributes(SERVICE_OBJECT_ANNOTATION_CLASSNAME);

            final String mName = DeployedResourceDefinitionScanner.determineManagedName(attributes, classname);

            // An existing registration wins and is returned without rescanning operations. If the
            // lookup still throws ServiceNotFoundException, the error is dropped and a fresh
            // definition is built.
            if (registry.checkIfRegistered(mName)) {
                try {
                    return (DeployedService) registry.lookupService(mName);
                } catch (ServiceNotFoundException se) {
                }
            }

            // A class-level service annotation alone makes the definition exposed, even when the
            // class has no annotated operations.
            serviceDef = DeployedService.annotatedService(classname, attributes);

            serviceDef.setExposed(true);
        }

        serviceDef = defineServiceOperations(reader, serviceDef, annotationmeta);

        // Must run after defineServiceOperations, because it matches transactional methods against
        // the operations already registered. The transaction attributes it sets replace any taken
        // from an operation's own transaction element.
        serviceDef = defineTransactionalMethods(reader, serviceDef, annotationmeta);

        // Definitions that are not exposed are returned to the caller but not registered.
        if (serviceDef != null && serviceDef.isExposed() && registry != null) {
            registry.registerService(serviceDef.getServiceName(), serviceDef);
        }

        return serviceDef;
    }

    /**
     * Adds one operation for each method carrying the service-operation annotation and marks the
     * definition exposed when there is at least one. With none, the input definition comes back
     * unchanged, possibly null.
     */
    private static DeployedService defineServiceOperations(MetadataReader reader, DeployedService serviceDef, AnnotationMetadata annotationmeta) {

        DeployedService def = serviceDef;

        Method[] operations = annotationmeta.getAnnotatedMethods(ServiceDefinitions.AnnotatedConfig.SERVICEOPERATION_ANNOTATION_CLASSNAME);

        if (operations != null && operations.length > 0) {
            // A class that has annotated operations but no service annotation still gets a
            // definition, built from the class name and whatever service attributes the metadata
            // returns.
            if (def == null) {
                def = DeployedService.annotatedService(reader.getClassMetadata().getClassName(), annotationmeta.getAnnotationAttributes(SERVICE_OBJECT_ANNOTATION_CLASSNAME));
            }
            for (Method operation : operations) {
                Map<String, Object> annotationAttributes = annotationmeta.getAnnotatedMethodAttributes(SERVICEOPERATION_ANNOTATION_CLASSNAME, operation);

                DeployedServiceOperation serviceOperationDef = DeployedServiceOperation.annotatedServiceOperation(operation.getName(), operation.getDescriptor(), annotationAttributes);

                Type[] argTypes = operation.getArgumentTypes();

                // A method without parameters stores null rather than an empty array: void run()
                // yields null argument types, while int count(String s) keeps a one-element array.
                if (argTypes.length == 0) {
                    argTypes = null;
                }

                serviceOperationDef.setArgumentTypes(argTypes);

                serviceOperationDef.setReturnType(operation.getReturnType());

                serviceOperationDef.setExposed(true);

                // Transaction settings may be nested under the key transaction, and only a Map
                // value is used. It both sets the operation's transaction attributes and marks the
                // method for transaction instrumentation.
                Object tranAttrs = annotationAttributes.get("transaction");

                Map<String, Object> tranAttrMap = null;

                if (tranAttrs != null && tranAttrs instanceof Map) {
                    tranAttrMap = (Map) tranAttrs;

                    serviceOperationDef.setTransactionAttributes(TransactionAttributes.determineTransactionAttributes(tranAttrMap));

                    TargetMethodDefinition md = new TargetMethodDefinition(operation.getName(), operation.getDescriptor());

                    def.addTransactionInstrumentableMethod(md, (Map) tranAttrs);

                    def.setInstrumentable(true);
                }

                // Operations are keyed by operation name, whereas defineTransactionalMethods
                // matches them by Java method name and descriptor.
                def.registerOperation(serviceOperationDef.getOperationName(), serviceOperationDef);

                def.setExposed(true);
            }

        }

        return def;
    }

    /**
     * Walks each method carrying the transaction annotation and records it as
     * transaction-instrumentable, whether or not it is also a service operation.
     */
    private static DeployedService defineTransactionalMethods(MetadataReader reader, DeployedService serviceDef, AnnotationMetadata annotationmeta) {

        DeployedService def = serviceDef;

        Method[] transactionalMethods = annotationmeta.getAnnotatedMethods(TRANSACTION_ANNOTATION_CLASSNAME);

        if (transactionalMethods != null && transactionalMethods.length > 0) {
            if (def == null) {
                def = DeployedService.annotatedService(reader.getClassMetadata().getClassName(), annotationmeta.getAnnotationAttributes(SERVICE_OBJECT_ANNOTATION_CLASSNAME));
            }
            for (Method transactionalMethod : transactionalMethods) {
                DeployedServiceOperation opDef = null;
                // Copies the operations into an array so that re-registering an operation inside
                // the loop does not touch the collection being iterated.
                DeployedServiceOperation[] opDefs = def.getOperations().values().toArray(new DeployedServiceOperation[def.getOperations().size()]);
                L:
                for (DeployedServiceOperation deployedOperation : opDefs) {

                    // Matching on both name and descriptor tells overloads such as save(int) and
                    // save(String) apart; only the first matching operation is updated.
                    if (!transactionalMethod.getName().equals(deployedOperation.getMethodName()) || !transactionalMethod.getDescriptor().equals(deployedOperation.getMethodDescription())) {
                        continue L;
                    }
                    opDef = deployedOperation;
                    opDef.setTransactionAttributes(TransactionAttributes.determineTransactionAttributes(annotationmeta.getAnnotatedMethodAttributes(TRANSACTION_ANNOTATION_CLASSNAME, transactionalMethod)));
                    def.registerOperation(opDef.getOperationName(), opDef);
                    break;
                }

                // Reached even when no operation matched, so a plain transactional method still
                // becomes instrumentable.
                TargetMethodDefinition md = new TargetMethodDefinition(transactionalMethod.getName(), transactionalMethod.getDescriptor());

                def.addTransactionInstrumentableMethod(md, annotationmeta.getAnnotatedMethodAttributes(TRANSACTION_ANNOTATION_CLASSNAME, transactionalMethod));

                def.setInstrumentable(true);
            }
        }

        return def;
    }

}
