package dev.selviren.win.winappdriver.patched;

import java.util.Optional;
import java.util.function.Function;

import org.openqa.selenium.remote.ProtocolHandshake;

public interface HandshakeResponse {
  Function<InitialHandshakeResponse, ProtocolHandshake.Result> errorHandler();

  Function<InitialHandshakeResponse, ProtocolHandshake.Result> successHandler();


  // Uses the error handler's result when it has one, otherwise the success handler's.
  default Function<InitialHandshakeResponse, ProtocolHandshake.Result> getResponseFunction() {
    // Both handlers run on every response, because orElse evaluates its argument eagerly; a null
    // error result selects the success result.
    return resp -> Optional.ofNullable(errorHandler().apply(resp))
        .orElse(successHandler().apply(resp));
  }
}
