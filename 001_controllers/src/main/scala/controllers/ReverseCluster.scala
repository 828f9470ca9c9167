import play.api.mvc.Call


package controllers {

  class ReverseCluster(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def changeEncryption(encryptLocalFiles:Boolean): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cluster/changeEncryption/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Boolean]].unbind("encryptLocalFiles", encryptLocalFiles)))
    }

    def getFile(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cluster/file/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }

    def updatePasswordRequirements(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cluster/pwdRequirements")
    }

    def getNextSchedulerDates(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cluster/scheduler")
    }

    def removeScheduler(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cluster/scheduler/remove")
    }

    def getSchedulerStatistics(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cluster/scheduler/statistics")
    }

    def updateScheduler(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cluster/scheduler/update/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }

    def syncWorkspace(all:Boolean = false): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cluster/sync" + play.core.routing.queryString(List(if(all == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("all", all)))))
    }

    def updateCheck(newVersion:String): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cluster/updateCheck/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("newVersion", newVersion)))
    }

  }


}
