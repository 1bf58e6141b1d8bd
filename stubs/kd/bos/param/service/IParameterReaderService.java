// Stand-in for the platform (absent here): parameter reading service.
package kd.bos.param.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface IParameterReaderService {

    DynamicObject getBillParameter(String formId);
}
