// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.*;

@Entity
public class Controller extends Dev {
    @Embedded
    private ControllerConfig controllerConfig;
    public ControllerConfig getControllerConfig() { if (controllerConfig == null) controllerConfig = new ControllerConfig(); return controllerConfig; }
    public void setControllerConfig(ControllerConfig v) { controllerConfig = v; }
    public Controller() { setDevType(DevType.IO_CONTROLLER); }
}
