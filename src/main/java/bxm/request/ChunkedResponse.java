/*
 * Prepares an OMM response object for chunked output. wrap first requires a current service trace
 * context that allows chunking and a current application, then finds that application's OMM_FLD
 * field marshaller, creating and storing one if none is set. It then replaces every List field
 * whose single type argument is an IOmmObject with a ChunkedResponseList tied to the application's
 * ChunkedResponseHandler, and all these wrappers share one clearTargets list. Finally it marks the
 * response with a flag, and any failure during the field pass is rethrown as
 * IllegalStateException.
 */
package bxm.request;

import bxm.app.Application;
import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.common.util.Assert;
import bxm.common.util.ClassUtils;
import bxm.container.ApplicationContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.omm.marshaller.AbsFieldMarshaller;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.MarshallerWrapper;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.marshaller.info.FieldInfo;
import bxm.omm.marshaller.info.MarshalInfo;
import bxm.omm.root.IOmmObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class ChunkedResponse {
    
    /**
     * Key under which wrap stores Boolean.TRUE on the response once its list fields are wrapped.
     */
    public static final String WRAPPED_IOMMOBJECT = "%%__WRAPPED_IOMMOBJECT__%%";

    public static void wrap(IOmmObject response) {
        Assert.notNull(response, "response can not be null.");
        
        Context context = ContextTrace.getCurrentContext();
        if (context == null) {
            throw new IllegalStateException("current context is not created.");
        }
        
        // Any other Context implementation fails here with ClassCastException, which is outside
        // the try and so is not turned into IllegalStateException.
        ServiceTraceContextImpl traceContext = (ServiceTraceContextImpl) context;
        
        // Checked before any field is touched, so a rejected call leaves the response unchanged.
        if (!traceContext.isChunkProcessingAllowed()) {
            throw new CannotProcessChunkedResponseException(String.format("Chunked processing is not allowed. Do not call ChunkedResponse.wrap method.\nService : [%s], Operation : [%s]",
        		traceContext.getServiceName(), traceContext.getServiceOperationName()));
        }
        
        Application cApplication = ApplicationContextTrace.getCurrentApplication();
        if (cApplication == null) {
            throw new IllegalStateException("current application is not prepared.");
        }
        
        ChunkedResponseHandler chunkHandler = cApplication.getChunkedResponseHandler();

        IBxmMarshaller marshaller = null;
        // Reuses the application's OMM_FLD marshaller; when none is set, a new one from the
        // factory is stored on the application so later calls find it.
        if ((marshaller = cApplication.getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD)) == null) {
            marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);
            cApplication.setMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD, marshaller);
        }
        
        // Field metadata is read from AbsFieldMarshaller's cache, so any other marshaller type is
        // rejected.
        if (!(marshaller instanceof AbsFieldMarshaller)) {
            throw new IllegalStateException("current application marshapper is not prepared.");
        }

        try {
            // Looks up metadata by the response's runtime class, so a subclass gets its own field
            // list.
            MarshalInfo marshalInfo = MarshallerWrapper.getFieldInfo((AbsFieldMarshaller) marshaller, (Class<IOmmObject>) response.getClass());
            List<FieldInfo> fieldInfos = marshalInfo.getFis();
            
            List<List<Object>> clearTargets = new ArrayList<List<Object>>();
            Class<?> fieldType;
            Class<?>[] argClasses;
            Field targetField;
            List value;
            
            for (FieldInfo fInfo : fieldInfos) { 
                fieldType = fInfo.getType();
                argClasses = fInfo.getArgumentClasses();
                
                // Example: a field declared List<Row>, where Row implements IOmmObject, qualifies;
                // a raw List has no argument classes and is skipped, and so is List<String>.
                if (ClassUtils.isAssignable(List.class, fieldType) &&
                        argClasses != null && 
                        argClasses.length == 1 &&
                        ClassUtils.isAssignable(IOmmObject.class, argClasses[0])) {
                    
                    targetField = fInfo.getField();
                    
                    // Lets the reflective get and set below reach fields that are not public.
                    targetField.setAccessible(true);
                    
                    value = (List) targetField.get(response);
                    if (value == null) {
                        value = new ArrayList<Object>();
                    }
                    // The original list, or a new empty list when the field was null, is kept
                    // inside the wrapper and also recorded in clearTargets.
                    targetField.set(response, new ChunkedResponseList(response, value, clearTargets, chunkHandler));
                    
                    // The same clearTargets list goes to every wrapper and grows as the loop runs,
                    // ending with one inner list per wrapped field.
                    clearTargets.add(value);
                }
            }
            
            // Set only after every qualifying field has been replaced.
            response.set(WRAPPED_IOMMOBJECT, Boolean.TRUE);
        } catch (Throwable e) {
            // Throwable is caught, so reflection errors and errors from the cache lookup all
            // surface as IllegalStateException with the original as cause.
            throw new IllegalStateException(e);
        }
    }
}
